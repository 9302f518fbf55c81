/*
 * Runs a method's bytes through the transformation passes in the order transform lists them. It
 * then checks the resulting instruction list as two parallel rows, one of opcodes and one of
 * arguments. Each test builds its method from a two-byte header plus bytecodes, and builds its
 * descriptor with CapFixture.oneMethod, whose type nibbles describe the parameters as the tests'
 * comments read them.
 */
package fr.velvefen.captransf.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import fr.velvefen.captransf.classfile.CapFixture;
import fr.velvefen.captransf.classfile.ClassInfo;
import fr.velvefen.captransf.classfile.CodeAttribute;
import fr.velvefen.captransf.classfile.InstructionRange;

import org.junit.Test;

public class MethodPassesTest {

    /** Runs the passes of CapConverter.transformMethod up to RegisterAllocator.compact. */
    static FlowInstruction transform(ClassInfo cls, byte[] method) throws Exception {
        // The only method, at method offset 0 of the fixture's class.
        InstructionRange range = cls.methodAt(0);
        CodeAttribute code = CapFixture.method(method);
        FlowInstruction first = FlowInstruction.readInstructions(range, code);
        // The local count comes from the method header.
        SubroutineAnalyzer.analyze(first, code.getMaxLocals());
        StackVerifier.initStackEffects();
        StackVerifier.verify(cls, range, code, first);
        Liveness.initFrames(cls, range, code, first);
        JsrInliner.inlineSubroutines(first);
        AaloadFixer.fixAaloads(first);
        RegisterAllocator.allocate(cls, range, code, first, true);
        RegisterAllocator.compact(first);
        return first;
    }

    static int[][] opcodesAndArgs(FlowInstruction first) {
        // The first pass counts the list so the rows can be sized; the second fills them in list
        // order.
        int n = 0;
        for (FlowInstruction i = first; i != null; i = i.next) n++;
        int[][] r = new int[2][n];
        n = 0;
        for (FlowInstruction i = first; i != null; i = i.next, n++) {
            r[0][n] = i.opcode;
            r[1][n] = i.arg;
        }
        return r;
    }

    @Test
    public void theStackIsSpilledToAFreeSlotAroundABranch() throws Exception {
        // static short m(short p): the stack holds p at the ifeq and at its target
        byte[] method = FlowInstructionTest.bytes(new int[] {
            0x02, 0x10,
            0x1C,           // 0 sload_0
            0x1C,           // 1 sload_0
            0x60, 0x04,     // 2 ifeq -> 6
            0x1C,           // 4 sload_0
            0x41,           // 5 sadd
            0x1C,           // 6 sload_0
            0x41,           // 7 sadd
            0x78 });        // 8 sreturn
        // bytecodeCount 9 covers pcs 0 to 8.
        FlowInstruction first = transform(CapFixture.oneMethod(0x08, 9, 4, 4), method);
        int[][] got = opcodesAndArgs(first);
        // p stays in slot 0; the spilled value, live together with p, gets slot 1
        assertArrayEquals(new int[] { 28, 28, 64, 41, 96, 22, 28, 65, 41, 22, 28, 65, 120 }, got[0]);
        assertEquals(1, got[1][3]);
        assertEquals(1, got[1][5]);
        assertEquals(1, got[1][8]);
        assertEquals(1, got[1][9]);
        assertEquals(0, got[1][6]);
        assertEquals(0, got[1][10]);
        // the reload at the branch target takes over its pc
        FlowInstruction reload = first;
        // Nine steps from the head reach entry 9, the one that carries slot 1 just before the
        // sload_0 at entry 10.
        for (int k = 0; k < 9; k++) reload = reload.next;
        assertEquals(6, reload.pc);
    }

    @Test
    public void anIntArgumentTakesTwoSlots() throws Exception {
        // static short m(int a, short b): b is in slot 2
        byte[] method = FlowInstructionTest.bytes(new int[] {
            0x01, 0x30,
            0x1E,           // 0 sload_2
            0x78 });        // 1 sreturn
        FlowInstruction first = transform(CapFixture.oneMethod(0x08, 2, 5, 4, 4), method);
        // sload_2 keeps slot 2, the short after the two-slot int, and sreturn's argument is 0.
        assertArrayEquals(new int[][] { { 30, 120 }, { 2, 0 } }, opcodesAndArgs(first));
    }

    @Test
    public void aSubroutineIsFoundAndItsRetFlowsBackAfterTheJsr() throws Exception {
        // static void m(): jsr to a subroutine that keeps its return address in local 0
        byte[] method = FlowInstructionTest.bytes(new int[] {
            0x01, 0x01,
            0x71, 0x00, 0x05,   // 0 jsr -> 5
            0x7A,               // 3 return
            0x00,               // 4 nop, unreachable
            0x2B,               // 5 astore_0
            0x72, 0x00 });      // 6 ret 0
        ClassInfo cls = CapFixture.oneMethod(0x08, 8, 1);
        FlowInstruction first = FlowInstruction.readInstructions(cls.methodAt(0), CapFixture.method(method));
        // Takes all five instructions in list order, the nop included, before analysis runs.
        FlowInstruction jsr = first, ret0 = jsr.next, nop = ret0.next, astore = nop.next, ret = astore.next;
        // Analyzed with one local, the slot the return address is stored in.
        SubroutineAnalyzer.analyze(first, 1);
        assertEquals(0, jsr.subroutines.length);
        assertEquals(0, ret0.subroutines.length);
        assertArrayEquals(new FlowInstruction[] { astore }, astore.subroutines);
        assertArrayEquals(new FlowInstruction[] { astore }, ret.subroutines);
        // The unreachable nop is left with opcode -1.
        assertEquals(-1, nop.opcode);
        // The ret's edge leads back to the instruction after the jsr and is marked as a RET edge.
        assertSame(ret0, ret.successors.instr);
        assertEquals(ControlEdge.RET, ret.successors.kind);

        first = transform(cls, method);
        // After every pass the nop is gone and the other four stay in order, with the jsr still
        // targeting 5.
        assertArrayEquals(new int[][] { { 113, 122, 43, 114 }, { 5, 0, 0, 0 } }, opcodesAndArgs(first));
    }
}
