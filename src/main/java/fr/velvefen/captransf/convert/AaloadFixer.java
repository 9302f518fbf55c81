/*
 * Walks the linked FlowInstruction list from start and, after each aaload that reads from a typed
 * array whose element class is not the Object class, inserts a checkcast to that class. The static
 * num_aaload_fixups is reset on every call, so after a call it holds only that call's insertions.
 */
package fr.velvefen.captransf.convert;

import fr.velvefen.captransf.classfile.ArrayType;
import fr.velvefen.captransf.classfile.CapFile;
import fr.velvefen.captransf.classfile.ClassLookup;
import fr.velvefen.captransf.classfile.ObjectType;
import fr.velvefen.captransf.classfile.Type;

class AaloadFixer {
    static int num_aaload_fixups = 0;

    /**
      *    Looks for aaload instructions and inserts a "checkcast" instruction
      *  right after each one whose array element type is not Object.
      */
    static void fixAaloads(FlowInstruction start) {
      num_aaload_fixups=0;
      FlowInstruction sub = start;
      while(sub != null) {
          switch (sub.opcode) {
          case 36:    // aaload
                // Before aaload the stack holds the array reference below the index, so the array
                // is at sp - 2 and the index at sp - 1.
                Type t = sub.stack[ sub.sp - 2];
                if (t != Type.Null) {
                    ArrayType at = (ArrayType) t;
                    int c = ((ObjectType)at.elt_type).classref;
                    if (c != ClassLookup.objectIndex) {
                        // The class reference is replaced by the constant-pool index returned
                        // here, which becomes the checkcast operand.
                        c = CapFile.ConstantPool.addConstant( c );
                        // 148 is checkcast
                        FlowInstruction chk = new FlowInstruction(-1,
                              148, 0, c);
                        // The new instruction shares the aaload's locals and stack arrays by
                        // reference, not as copies.
                        chk.locals = sub.locals;
                        chk.stack = sub.stack;
                        chk.sp = sub.sp;
                        sub.insertAfter(chk);
                        num_aaload_fixups++;
                    }
                }
            }
            sub = sub.next;
        }
    }

}
