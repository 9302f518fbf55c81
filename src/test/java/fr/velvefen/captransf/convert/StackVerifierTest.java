/*
 * Checks that StackVerifier, run over a method decoded into a linked chain of FlowInstruction
 * nodes, records at the return instruction a stack of depth one holding the element type that
 * aaload loads from an object array.
 */
package fr.velvefen.captransf.convert;

import static org.junit.Assert.assertEquals;

import fr.velvefen.captransf.classfile.CapFixture;
import fr.velvefen.captransf.classfile.ClassInfo;
import fr.velvefen.captransf.classfile.ObjectType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StackVerifierTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aaloadPushesTheElementType() throws Exception {
        CapFixture.importPackages(tmp.newFolder("exp"));
        // static APDU m(APDU[] a) { return a[0]; }
        ClassInfo cls = CapFixture.oneMethod(0x08, 4, 0xE, 8, 1, 0, 0xA, 6, 8, 1, 0, 0xA);
        byte[] method = FlowInstructionTest.bytes(new int[] {
            0x02, 0x10,
            0x18,      // aload_0
            0x03,      // sconst_0
            0x24,      // aaload
            0x77 });   // areturn
        FlowInstruction first = FlowInstruction.readInstructions(cls.methodAt(0), CapFixture.method(method));
        StackVerifier.initStackEffects();
        StackVerifier.verify(cls, cls.methodAt(0), CapFixture.method(method), first);
        // Three next links from aload_0 pass sconst_0 and aaload to reach areturn.
        FlowInstruction areturn = first.next.next.next;
        assertEquals(1, areturn.sp);
        // The slot holds the element type, not the array type of the argument.
        assertEquals(new ObjectType(CapFixture.APDU), areturn.stack[0]);
    }
}
