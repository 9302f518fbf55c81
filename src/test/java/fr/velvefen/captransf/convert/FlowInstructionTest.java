/*
 * Reads one method's bytecode into a linked list of FlowInstruction, one entry per instruction.
 * Checks the pcs, the branch and switch targets turned into absolute pcs, the control edges
 * between instructions, and that emitting the list gives back the same bytes. The method's
 * descriptor comes from CapFixture.oneMethod, which also sets CapFile.TypeDescr.
 */
package fr.velvefen.captransf.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fr.velvefen.captransf.classfile.CapFixture;
import fr.velvefen.captransf.classfile.ClassInfo;
import fr.velvefen.captransf.classfile.CodeBuffer;
import fr.velvefen.captransf.classfile.LookupSwitchInfo;
import fr.velvefen.captransf.classfile.TableSwitchInfo;

import java.util.TreeSet;

import org.junit.Test;

public class FlowInstructionTest {
    // header (max_stack 2, no argument), then the bytecodes
    static final int[] METHOD = {
        0x02, 0x00,
        0x03,                     // 0  sconst_0
        0x60, 0x07,               // 1  ifeq -> 8
        0x03,                     // 3  sconst_0
        0xA8, 0x00, 0x22,         // 4  goto_w -> 38
        0x00,                     // 7  nop
        0x03,                     // 8  sconst_0
        0x74, 0x00, 0x1D,         // 9  itableswitch default -> 38
        0x00, 0x00, 0x00, 0x00,   //    low 0
        0x00, 0x00, 0x00, 0x01,   //    high 1
        0x00, 0x0F, 0x00, 0x1D,   //    -> 24, -> 38
        0x03,                     // 24 sconst_0
        0x75, 0x00, 0x0D,         // 25 slookupswitch default -> 38
        0x00, 0x02,               //    two pairs
        0xFF, 0xFF, 0xFF, 0xFF,   //    -1 -> 24
        0x00, 0x05, 0x00, 0x0D,   //    5 -> 38
        0x7A };                   // 38 return

    /**
     * Narrows each int to a byte, so values above 0x7F become negative, as they are in bytecode.
     */
    static byte[] bytes(int[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = (byte) b[i];
        return r;
    }

    /** The pcs an edge list leads to, sorted. */
    static int[] pcs(ControlEdge edges) {
        // A TreeSet sorts the pcs and merges duplicates, so two edges to one instruction count
        // once; the tableswitch's default and its second target both lead to 38.
        TreeSet pcs = new TreeSet();
        for (ControlEdge e = edges; e != null; e = e.next) pcs.add(Integer.valueOf(e.instr.pc));
        int[] r = new int[pcs.size()];
        int k = 0;
        for (Object pc : pcs) r[k++] = ((Integer) pc).intValue();
        return r;
    }

    @Test
    public void branchesAndSwitchesAreReadAsPcsAndEmittedAgain() {
        byte[] code = bytes(METHOD);
        ClassInfo cls = CapFixture.oneMethod(0x08, code.length - 2, 1);
        FlowInstruction first = FlowInstruction.readInstructions(cls.methodAt(0), CapFixture.method(code));

        // Indexed by pc, the last pc being 38.
        FlowInstruction[] at = new FlowInstruction[39];
        // The nop at 7 is kept even though no edge reaches it.
        int[] pcs = { 0, 1, 3, 4, 7, 8, 9, 24, 25, 38 };
        FlowInstruction i = first;
        for (int k = 0; k < pcs.length; k++, i = i.next) {
            assertEquals(pcs[k], i.pc);
            at[i.pc] = i;
        }
        assertNull(i);

        // Offsets count from the branch's own pc: ifeq at 1 with 7 gives 8, and goto_w at 4 with
        // 0x22 = 34 gives 38.
        assertEquals(8, at[1].arg);
        assertEquals(38, at[4].arg);
        TableSwitchInfo table = (TableSwitchInfo) at[9].info;
        // From pc 9, the default 0x1D = 29 gives 38, and the targets 15 and 29 give 24 and 38.
        assertEquals(38, table.dfl);
        assertEquals(0, table.low);
        assertArrayEquals(new int[] { 24, 38 }, table.targets);
        LookupSwitchInfo lookup = (LookupSwitchInfo) at[25].info;
        assertEquals(38, lookup.dfl);
        // The first key and its offset are both 0xFFFF, read signed as -1, so the key is -1 and
        // the target is 25 - 1 = 24; the default 13 gives 38.
        assertArrayEquals(new int[] { -1, 5 }, lookup.matches);
        assertArrayEquals(new int[] { 24, 38 }, lookup.targets);

        assertArrayEquals(new int[] { 1 }, pcs(at[0].successors));
        assertArrayEquals(new int[] { 3, 8 }, pcs(at[1].successors));
        // goto_w has only its target as a successor, not the instruction after it.
        assertArrayEquals(new int[] { 38 }, pcs(at[4].successors));
        assertArrayEquals(new int[] { 24, 38 }, pcs(at[9].successors));
        assertArrayEquals(new int[] { 24, 38 }, pcs(at[25].successors));
        assertArrayEquals(new int[] {}, pcs(at[38].successors));
        assertArrayEquals(new int[] { 4, 9, 25 }, pcs(at[38].predecessors));

        CodeBuffer out = new CodeBuffer("out");
        for (i = first; i != null; i = i.next) {
            // Each size is the gap to the next pc; the last is the gap to the end of the code,
            // which is code.length less the two header bytes.
            assertEquals(i.next == null ? code.length - 2 - i.pc : i.next.pc - i.pc, i.size());
            i.emit(out);
        }
        assertEquals(code.length - 2, out.getSize());
        // Emitting turns targets back into the same relative offsets, so the output matches the
        // input after its header.
        for (int k = 0; k < out.getSize(); k++) assertEquals(code[k + 2], out.getByte(k));
    }
}
