/*
 * Turns a method's bytecode into a doubly linked list of instructions, links them into a control
 * flow graph, and later writes them back out in their most compact form. readInstructions decodes
 * the code bytes and fills a static pc-to-instruction table that instructionAt and
 * linkExceptionHandlers read, so edges can only be built right after the method is read.
 * rewriteCode shortens opcodes and branches, recomputes pcs, widens branches whose offsets no
 * longer fit in a byte until nothing changes, then emits a method header, the instructions and
 * relocated exception handler entries.
 */
package fr.velvefen.captransf.convert;

import fr.velvefen.captransf.classfile.Attribute;
import fr.velvefen.captransf.classfile.BaseInstruction;
import fr.velvefen.captransf.classfile.CapFile;
import fr.velvefen.captransf.classfile.ClassLookup;
import fr.velvefen.captransf.classfile.CodeAttribute;
import fr.velvefen.captransf.classfile.CodeBuffer;
import fr.velvefen.captransf.classfile.ExceptionEntry;
import fr.velvefen.captransf.classfile.InstructionRange;
import fr.velvefen.captransf.classfile.LookupSwitchInfo;
import fr.velvefen.captransf.classfile.ObjectType;
import fr.velvefen.captransf.classfile.Sequence;
import fr.velvefen.captransf.classfile.TableSwitchInfo;
import fr.velvefen.captransf.classfile.Type;

import java.util.BitSet;
import java.util.Hashtable;

/**
 * An instruction annotated with control flow information.
 */
// NB: instructions in a method form a linked list using fields next and prev.

class FlowInstruction extends BaseInstruction
{
    /**
     * Neighbours in the method's instruction list; null marks the head and tail. Insertions must
     * go through insertAfter or insertBefore so both directions stay consistent.
     */
    FlowInstruction next, prev;

    // Control flow graph information
    ControlEdge successors, predecessors;

    /**
     * Types of the local variables and stack slots at this instruction, one array per instruction.
     */
    Type[] locals;
    Type[] stack;
    /**
     * rewriteCode takes the largest sp over all instructions as the method's maximum stack size.
     */
    int sp;             // stack depth, used for the maximum stack size
    FlowInstruction[] subroutines;

    // Liveness analysis information
    LiveRange[] live;
    LiveRange local_liverange;

    /*
     * Constructors
     */

    FlowInstruction(int pc, int opc) {
        // The pc here is relative to the start of the method's code, which is how instr_by_pc and
        // the branch arguments are indexed.
        super(opc);
        this.pc = pc;
    }

    FlowInstruction(int pc, int opc, int arg) {
        super(opc, arg);
        this.pc = pc;
    }

    FlowInstruction(int pc, int opc, int arg1, int arg2) {
        super(opc, arg1, arg2);
        this.pc = pc;
    }

    /**
     * readInstructions stores each copy in instr_by_pc at its pc, so it relies on super(i)
     * carrying over the pc that decodeAt assigned.
     */
    FlowInstruction(BaseInstruction i) {
        super(i);
    }

    /*
     * Registering a control flow edge between two instructions
     */
    static void addEdge(FlowInstruction from, FlowInstruction to)
    {
        // Each new edge is pushed onto the head of both lists, so edges come out in reverse order
        // of insertion, and adding the same edge twice leaves it there twice.
        from.successors = new ControlEdge(to, from.successors);
        to.predecessors = new ControlEdge(from, to.predecessors);
    }

    static void addEdgeWithInfo(FlowInstruction from, FlowInstruction to,
                                Type info)
    {
        // Same as addEdge but tags both edge records with a type; linkExceptionHandlers uses this
        // for the catch type of a handler edge.
        from.successors = new ControlEdge(to, info, from.successors);
        to.predecessors = new ControlEdge(from, info, to.predecessors);
    }

    static void addEdgeWithFlags(FlowInstruction from, FlowInstruction to,
                                 int kind, boolean[] flags)
    {
        // Both ends share the same flags array, so a change made through one edge record is also
        // seen through the other.
        from.successors =
            new ControlEdge(to, kind, flags, from.successors);
        to.predecessors =
            new ControlEdge(from, kind, flags, to.predecessors);
    }

    /*
     * Instruction lookup for constructing the control flow graph
     */

    // While reading in all the instructions, a table mapping pc to
    // instruction is built.
    // The following method looks up an instruction based on its pc.
    private static FlowInstruction[] instr_by_pc;
    /**
     * The table holds only the method last read by readInstructions. It is indexed by relative pc
     * and holds null at pcs that fall inside an instruction.
     */
    static FlowInstruction instructionAt(int pc) { return instr_by_pc[pc]; }

    /*
     * Collecting targets of control transfer instructions
     */
    static BitSet collectTargets(FlowInstruction instrs)
    {
        // Returns a set of relative pcs, one bit for each place some branch or switch can jump to;
        // fall-through successors are not marked.
        BitSet targets = new BitSet();

        FlowInstruction instr = instrs;
        while (instr != null) {
            switch (instr.opcode) {
            // conditional branches and goto, short and wide forms
            case 96: case 97: case 98: case 99: case 100: case 101:
            case 102: case 103: case 104: case 105: case 106: case 107:
            case 108: case 109: case 110: case 111: case 112:
            case 152: case 153: case 154: case 155: case 156: case 157:
            case 158: case 159: case 160: case 161: case 162: case 163:
            case 164: case 165: case 166: case 167: case 168:
                // For these opcodes arg holds the target pc directly, not an offset.
                targets.set(instr.arg); break;
            case 115: case 116: {
                // A switch marks its default target and every case target; duplicates just set the
                // same bit again.
                TableSwitchInfo tswitch = (TableSwitchInfo)instr.info;
                targets.set(tswitch.dfl);
                for (int i = 0; i < tswitch.targets.length; i++)
                    targets.set(tswitch.targets[i]);
            } break;
            case 117: case 118: {
                LookupSwitchInfo lswitch = (LookupSwitchInfo)instr.info;
                targets.set(lswitch.dfl);
                for (int i = 0; i < lswitch.targets.length; i++)
                    targets.set(lswitch.targets[i]);
            } break;
            }
            instr = instr.next;
        }
        return targets;
    }

    /*
     * Maps an old pc to its new pc.
     */
    private static int remapPc(Hashtable pcmap, int pc) {
        // A pc with no entry in the map makes get return null, and the unboxing then throws a
        // NullPointerException.
        return ((Integer)pcmap.get(new Integer(pc))).intValue();
    }

    /*
     * Builds the control flow edges of a method, including the edges
     * into its exception handlers.
     */
    private static void linkExceptionHandlers(FlowInstruction first,
                                              int start_pc,
                                              int first_handler,
                                              int handler_count)
    {
        // First pass: normal edges. A conditional branch gets two successors (target and next
        // instruction), goto gets only its target, and the opcodes listed with an empty case get
        // none.
        FlowInstruction instr = first;
        while (instr != null) {
            switch (instr.opcode) {
            // conditional branches, short and wide forms
            case 96: case 97: case 98: case 99: case 100: case 101:
            case 102: case 103: case 104: case 105: case 106: case 107:
            case 108: case 109: case 110: case 111:
            case 152: case 153: case 154: case 155: case 156: case 157:
            case 158: case 159: case 160: case 161: case 162: case 163:
            case 164: case 165: case 166: case 167:
                // The fall-through edge uses instr.next, so this assumes a conditional branch is
                // never the last instruction.
                addEdge(instr, instructionAt(instr.arg));
                addEdge(instr, instr.next);
                break;
            // goto, short and wide forms
            case 112: case 168:
                addEdge(instr, instructionAt(instr.arg));
                break;
            // These opcodes end the flow here: no successor edge is added.
            case 113: case 114:
            case 119: case 120: case 121: case 122:
            case 147:
                break;
            case 115: case 116: {
                TableSwitchInfo tswitch = (TableSwitchInfo)instr.info;
                addEdge(instr, instructionAt(tswitch.dfl));
                for (int i = 0; i < tswitch.targets.length; i++)
                    addEdge(instr, instructionAt(tswitch.targets[i]));
            } break;
            case 117: case 118: {
                LookupSwitchInfo lswitch = (LookupSwitchInfo)instr.info;
                addEdge(instr, instructionAt(lswitch.dfl));
                for (int i = 0; i < lswitch.targets.length; i++)
                    addEdge(instr, instructionAt(lswitch.targets[i]));
            } break;
            // Any other instruction simply falls through to the next one.
            default:
                addEdge(instr, instr.next);
            }
            instr = instr.next;
        }

        // Second pass: every instruction inside a handler's range gets an extra edge to the
        // handler, tagged with the catch type. Record pcs are absolute offsets, so start_pc is
        // subtracted to get table indices.
        for (int k = 0; k < handler_count; k++) {
            ExceptionEntry xhandler =
                CapFile.Method.recordAt(first_handler + k);
            FlowInstruction handler =
                instructionAt(xhandler.handlerPc() - start_pc);
            int endpc =
                xhandler.endPc() - start_pc;
            // A catch type of 0 stands for a handler that catches everything; it is given the type
            // at ClassLookup.throwableIndex.
            ObjectType xtype = (xhandler.getCatchType() == 0 ?
                                new ObjectType(ClassLookup.throwableIndex)
                                : new ObjectType(CapFile.ConstantPool.getEntryAt
                                                 (xhandler.getCatchType()).getClassRef()));

            // Get first instruction in the running range
            instr = instructionAt(xhandler.startPc() - start_pc);
            while (instr != null) {
                // The range is half-open: the instruction at endpc is not covered. Example: start
                // 4, end 10 covers instructions at pcs 4 to 9.
                if (instr.pc >= endpc) break;
                addEdgeWithInfo(instr, handler, xtype);
                instr = instr.next;
            }
        }
    }

    /*
     * The following primitives are used to insert new instructions.
     */

    void insertAfter(FlowInstruction instr) {
        // There must already be a following instruction, so a new instruction can never be
        // appended after the tail this way.
        if (next == null) throw new ParseError(decryptString(""));
        FlowInstruction next_instr = next;
        next = instr;
        instr.next = next_instr; next_instr.prev = instr;
        instr.prev = this;
    }

    void insertBefore(FlowInstruction instr) {
        // Likewise, nothing can be put in front of the head; the caller's reference to the first
        // instruction would then be stale.
        if (prev == null) throw new ParseError(decryptString(""));
        FlowInstruction prev_instr = prev;
        prev_instr.next = instr;
        instr.next = this; prev = instr;
        instr.prev = prev_instr;
    }

    /**
     * Parses the instructions of a method and builds its control flow graph.
     */
    static FlowInstruction readInstructions(InstructionRange range,
                                            CodeAttribute code)
    {
        int size = range.length();
        // An empty range yields a null list and leaves instr_by_pc as it was for the previous
        // method.
        if (size == 0) return null;
        FlowInstruction head_instr, tail_instr, cur_instr;
        // One slot per code byte, so every relative pc inside the method has an index.
        instr_by_pc = new FlowInstruction[size];

        Attribute attribute = code.getCode();
        int start_pc = attribute.ofs;
        int end_pc = start_pc + size;

        // The head is decoded at relative pc 0; each later one at the attribute's current offset
        // minus start_pc.
        head_instr = new FlowInstruction(BaseInstruction.decodeAt(0, attribute));
        instr_by_pc[0] = head_instr;
        tail_instr = head_instr;
        attribute.advance(head_instr.size());
        // Decoding stops once the offset reaches the end of the range. The loop relies on size()
        // matching the bytes decodeAt consumed to stay on instruction boundaries.
        while (attribute.ofs < end_pc) {
            cur_instr =
                new FlowInstruction(BaseInstruction.decodeAt((attribute.ofs
                                                              - start_pc),
                                                             attribute));
            // The list is built in code order; linkExceptionHandlers depends on that order for
            // fall-through and range scans.
            instr_by_pc[cur_instr.pc] = cur_instr;
            cur_instr.prev = tail_instr;
            tail_instr.next = cur_instr;
            tail_instr = cur_instr;
            attribute.advance(cur_instr.size());
        }

        // Track exception handlers

        linkExceptionHandlers(head_instr, start_pc,
                              range.exceptionStart(), range.exceptionCount());

        return head_instr;
    }

    /*
     * Rewrites the code in its shortest form: writes the method header and
     * the instructions to the sequence's component, relocates the exception
     * handlers, and returns the offset of the method header.
     */
    static int rewriteCode(InstructionRange range,
                           CodeAttribute code,
                           FlowInstruction first,
                           Sequence seq)
    {
        FlowInstruction full_scan;

        // Shorten variable opcodes and branches
        full_scan = first;
        // Every branch starts from its short form so the widening loop below only grows what
        // really needs it.
        while (full_scan != null) {
            full_scan.shortenVariableOp();
            full_scan.restoreOpcode();
            full_scan = full_scan.next;
        }

        Hashtable pcmap;
        int pc;
        boolean widened;
        // Repeat until stable: widening a branch makes it longer, which can push other branch
        // offsets out of byte range. Sizes only ever grow, so the loop ends.
        do {
            // Map the old pcs to the new ones
            pcmap = new Hashtable(100);
            pc = 0;
            for (full_scan = first; full_scan != null; full_scan = full_scan.next) {
                // Instructions with a negative pc get no entry, so nothing can be looked up at
                // them; their sizes still count toward later pcs.
                if (full_scan.pc >= 0)
                    pcmap.put(new Integer(full_scan.pc), new Integer(pc));
                pc += full_scan.size();
            }

            // Widen the branches whose offset does not fit in a byte
            widened = false;
            pc = 0;
            for (full_scan = first; full_scan != null; full_scan = full_scan.next) {
                if (full_scan.opcode >= 96 && full_scan.opcode <= 112) {
                    // The offset is measured from the branch's own new pc. Example: a branch at
                    // new pc 10 whose target maps to 200 has offset 190, too large, so opcode 100
                    // becomes 152 + 4 = 156.
                    int offset = remapPc(pcmap, full_scan.arg) - pc;
                    if (offset < -128 || offset > 127) {
                        full_scan.opcode = 152 + (full_scan.opcode - 96);
                        widened = true;
                    }
                }
                pc += full_scan.size();
            }
        } while (widened);

        // The last round widened nothing, so pcmap and this total size match the final layout.
        int code_size = pc;

        // Assign the new pcs and relocate the branch targets
        pc = 0;
        // Now each instruction takes its new pc and every target is rewritten from an old pc to a
        // new pc.
        for (full_scan = first; full_scan != null; full_scan = full_scan.next) {
            full_scan.pc = pc;
            switch (full_scan.opcode) {
            case 96: case 97: case 98: case 99: case 100: case 101:
            case 102: case 103: case 104: case 105: case 106: case 107:
            case 108: case 109: case 110: case 111: case 112: case 113:
            case 152: case 153: case 154: case 155: case 156: case 157:
            case 158: case 159: case 160: case 161: case 162: case 163:
            case 164: case 165: case 166: case 167: case 168:
                // This list also remaps arg for opcode 113, which the collecting and linking
                // passes do not treat as a branch.
                full_scan.arg = remapPc(pcmap, full_scan.arg);
                break;
            case 115: case 116: {
                TableSwitchInfo tswitch = (TableSwitchInfo)full_scan.info;
                tswitch.dfl = remapPc(pcmap, tswitch.dfl);
                for (int i = 0; i < tswitch.targets.length; i++)
                    tswitch.targets[i] = remapPc(pcmap, tswitch.targets[i]);
            } break;
            case 117: case 118: {
                LookupSwitchInfo lswitch = (LookupSwitchInfo)full_scan.info;
                lswitch.dfl = remapPc(pcmap, lswitch.dfl);
                for (int i = 0; i < lswitch.targets.length; i++)
                    lswitch.targets[i] = remapPc(pcmap, lswitch.targets[i]);
            } break;
            }
            pc += full_scan.size();
        }

        // Compute the maximum stack size and number of locals
        int nargs = code.argCount();
        // Locals start at the argument count and grow to cover the highest slot any instruction
        // touches.
        int max_locals = nargs;
        int max_stack = 0;
        for (full_scan = first; full_scan != null; full_scan = full_scan.next) {
            if (full_scan.sp > max_stack)
                max_stack = full_scan.sp;
            switch (full_scan.opcode) {
            // accesses to one local slot
            case 21: case 22: case 24: case 25: case 26: case 27:
            case 28: case 29: case 30: case 31:
            case 40: case 41: case 43: case 44: case 45: case 46:
            case 47: case 48: case 49: case 50:
            case 89: case 114: case 150:
                // Example: an access to slot 3 makes max_locals at least 4.
                if (full_scan.arg + 1 > max_locals)
                    max_locals = full_scan.arg + 1;
                break;
            // accesses to two local slots
            case 23: case 32: case 33: case 34: case 35:
            case 42: case 51: case 52: case 53: case 54:
            case 90: case 151:
                // A two-slot value at slot 3 also uses slot 4, so max_locals becomes at least 5.
                if (full_scan.arg + 2 > max_locals)
                    max_locals = full_scan.arg + 2;
                break;
            // field accesses through local 0
            case 173: case 174: case 175: case 176:
            case 181: case 182: case 183: case 184:
                if (max_locals == 0)
                    max_locals = 1;
                break;
            }
        }

        // The long header stores the counts in single bytes, so more than 255 locals cannot be
        // written.
        if (max_locals > 255) throw new ParseError(decryptString(""));
        int extra_locals = max_locals - nargs;

        // Method header, in its short form when everything fits in a nibble
        CodeBuffer component = seq.component;
        int method_offset = component.getSize();
        // Short header: two bytes, max stack then arguments in the high nibble and extra locals in
        // the low one. Example: stack 3, nargs 2, extra 1 gives bytes 3 and 33.
        if (max_stack < 16 && nargs < 16 && extra_locals < 16) {
            component.appendByte(max_stack);
            component.appendByte(nargs << 4 | extra_locals);
        } else {
            // Long header: a 128 flag byte then one full byte per count. A short header's first
            // byte is below 16, so it never equals this flag.
            component.appendByte(128);
            component.appendByte(max_stack);
            component.appendByte(nargs);
            component.appendByte(extra_locals);
        }

        // Exception entries are written as offsets into the component, so they are based on where
        // the code bytes begin.
        int code_start = component.getSize();
        for (full_scan = first; full_scan != null; full_scan = full_scan.next)
            full_scan.emit(component);

        // Relocate the exception handlers
        int first_handler = range.exceptionStart();
        int end_handler = first_handler + range.exceptionCount();
        int start_pc = code.getCode().ofs;
        for (int i = first_handler; i < end_handler; i++) {
            ExceptionEntry old_entry = CapFile.Method.recordAt(i);
            // The new entry sits at the same index in the sequence as the old one in the method
            // records.
            ExceptionEntry new_entry = seq.recordAt(i);
            // Example: with code_start 40 and an old relative start that maps to 9, the new start
            // is 49.
            int new_start =
                code_start + remapPc(pcmap, old_entry.startPc() - start_pc);
            int new_end;
            // The end of the code has no instruction of its own
            if (old_entry.endPc() == start_pc + range.length())
                new_end = code_start + code_size;
            else
                new_end = code_start + remapPc(pcmap, old_entry.endPc() - start_pc);
            // The handler pc is relocated the same way; it must be the pc of an instruction so it
            // has a map entry.
            new_entry.set(new_start, new_end,
                          code_start + remapPc(pcmap, old_entry.handlerPc() - start_pc));
        }

        // This is where the header starts, not where the code starts.
        return method_offset;
    }

    /*
     * Shortening variable load/store operations
     */
    private void shortenVariableOp() {

        // Each family is one general opcode plus four short forms for slots 0 to 3; opcodes
        // outside these families are left alone.
        int normalform = opcode, shortform = opcode;

        switch (opcode) {
        case 21: case 24: case 25: case 26: case 27:
            normalform = 21; shortform = 24;
            break;
        case 22: case 28: case 29: case 30: case 31:
            normalform = 22; shortform = 28;
            break;
        case 23: case 32: case 33: case 34: case 35:
            normalform = 23; shortform = 32;
            break;
        case 40: case 43: case 44: case 45: case 46:
            normalform = 40; shortform = 43;
            break;
        case 41: case 47: case 48: case 49: case 50:
            normalform = 41; shortform = 47;
            break;
        case 42: case 51: case 52: case 53: case 54:
            normalform = 42; shortform = 51;
            break;
        default: return;
        }

        // Example: family 21/24, slot 2 gives 24 + 2 = 26; slot 7 gives 21. A short form given a
        // larger slot is turned back into the general one. arg keeps the slot either way.
        if (this.arg < 4) this.opcode = shortform + this.arg;
        else this.opcode = normalform;
    }

    /*
     * Turning a wide branch back into its short form.
     */
    private void restoreOpcode() {
        // Wide forms 152 to 168 map one to one onto short forms 96 to 112, the inverse of the
        // widening in rewriteCode.
        if (opcode < 152 || opcode > 168) return;
        opcode = 96 + (opcode - 152);
    }

    /*
     * String decryption
     */
    private static String decryptString(String encrypted_string)
    {
        // Works on a copy of the characters, so the argument string is unchanged.
        char[] encrypted_chars = encrypted_string.toCharArray();
        int size = encrypted_chars.length;
        for (int i = 0; i < size; i++) {
            int mask;
            // The mask cycles every five characters. Example: index 7 gives 7 % 5 = 2, mask 44.
            switch (i % 5) {
            case 0: mask = 10; break;
            case 1: mask = 77; break;
            case 2: mask = 44; break;
            case 3: mask = 33; break;
            default: mask = 93;
            }
            // XOR with the same mask twice gives back the original character, so applying the
            // method twice restores its input.
            encrypted_chars[i] ^= mask;
        }
        return new String(encrypted_chars);
    }
}
