/*
 * Writes a readable dump of one method to a PrintStream: a header line, then one line per
 * FlowInstruction, then the method's exception table. Each instruction line shows its pc and,
 * where present, its subroutines, its local types with their live ranges, its stack up to sp, its
 * describe() text and the resolved live range it loads from or stores to. Exception pcs are shown
 * relative to the start of the method's code, so they match the instruction pcs above them.
 */
package fr.velvefen.captransf.convert;

import fr.velvefen.captransf.classfile.CapFile;
import fr.velvefen.captransf.classfile.ClassInfo;
import fr.velvefen.captransf.classfile.CodeAttribute;
import fr.velvefen.captransf.classfile.ExceptionEntry;
import fr.velvefen.captransf.classfile.InstructionRange;

import java.io.PrintStream;

class MethodPrinter {
    /**
      *  Prints a textual dump of the FlowInstructions of a method,
      *  followed by its exception table.
      */
    static void printMethod(PrintStream out, ClassInfo cls, InstructionRange meth,
          FlowInstruction start) {
        // The code attribute is used only for its starting offset, which rebases the exception
        // table.
        CodeAttribute code = CapFile.Method.itemAt(meth.getMethodOffset());

        //  method's name
        out.println(decode("")+cls.getClassRef()+decode("")+ meth.getMethodOffset());
        
        //  description of the code
        FlowInstruction sub = start;
        while (sub != null) {
            printInstruction(out, sub);
            sub = sub.next;
        }

        //  exception table
        int start_pc = code.getCode().ofs;
        // The method's exception entries are consecutive records starting at exceptionStart(). For
        // example, with code starting at offset 120, an entry whose start pc is 130 prints 10.
        for (int i = 0; i < meth.exceptionCount(); i++) {
            printTableEntry(out, CapFile.Method.recordAt(
                  meth.exceptionStart() + i), start_pc);
        }
    }

    private static void printTableEntry(PrintStream out, ExceptionEntry entry,
          int start_pc) {
        out.print(decode(""));
        out.print(entry.startPc() - start_pc);
        out.print(decode(""));
        out.print(entry.endPc() - start_pc);
        out.print(decode(""));
        // A catch type of 0 takes its own branch, so the raw index is printed only for a nonzero
        // type.
        if (entry.getCatchType() == 0) {
            out.print("");
        }
        else {
            out.print(entry.getCatchType());
        }
        out.print(decode(""));
        out.println(entry.handlerPc() - start_pc);
    }

    /**
     * Also called for single instructions, outside of printMethod.
     */
    static void printInstruction(PrintStream out, FlowInstruction instr) {
        out.print(instr.pc);
        out.print(decode(""));

        // A null or empty subroutine array prints nothing, not even the surrounding delimiters.
        if (instr.subroutines != null &&
              instr.subroutines.length > 0) {
            out.print(decode(""));
            for (int i = 0; i < instr.subroutines.length; i++) {
                out.print(instr.subroutines[i].pc);
                out.print(" ");
            }
            out.print(decode(""));
        }

        if (instr.locals != null) {
            out.print(decode(""));
            for (int i = 0; i < instr.locals.length; i++) {
                // The live array can be null or shorter than locals, so both are checked before
                // indexing.
                if (instr.live != null &&
                      i < instr.live.length &&
                      instr.live[i] != null) {
                    out.print(instr.live[i].toString());
                    out.print("");
                }
                out.print(i);
                out.print("");
                // A slot with no type is null, and it gets a fixed marker because toString cannot
                // be called on it.
                if (instr.locals[i] == null) {
                    out.print("");
                }
                else {
                    out.print(instr.locals[i].toString());
                }
                out.print(" ");
            }
            out.print(decode(""));
        }

        if (instr.stack != null) {
            out.print(decode(""));
            // Only entries below sp are printed; slots at or above sp are not part of the current
            // stack.
            for (int i = 0; i<instr.sp; i++) {
                out.print(instr.stack[i].toString());
                out.print(" ");
            }
            out.print(decode(""));
        }

        //  dump some explanatory-text
        out.print( instr.describe() );

        if (instr.local_liverange != null) {
            out.print(decode(""));
            // Prints the range returned by resolve(), the same range through which Liveness
            // records local types, rather than the stored reference.
            out.print(instr.local_liverange.resolve().toString());
        }

        out.println();
    }

    /**
     *  Restores a scrambled string literal.
     */
    private static String decode(String s) {
        // Same XOR scheme as in the other classes, with this class's own five keys chosen by index
        // mod 5.
        char[] cs = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
            case 0:
                key = 19;
                break;
            case 1:
                key = 29;
                break;
            case 2:
                key = 6;
                break;
            case 3:
                key = 57;
                break;
            default:
                key = 125;
                break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        } while (i < cs.length);
        return new String(cs);
    }
}
