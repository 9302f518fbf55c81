package fr.velvefen.captransf.convert;

import fr.velvefen.captransf.classfile.CapFile;
import fr.velvefen.captransf.classfile.ClassInfo;
import fr.velvefen.captransf.classfile.CodeAttribute;
import fr.velvefen.captransf.classfile.InstructionRange;
import fr.velvefen.captransf.classfile.MethodSignature;
import fr.velvefen.captransf.classfile.ObjectType;
import fr.velvefen.captransf.classfile.Type;

import java.util.LinkedList;

class Liveness {
    /**
     *  Applies the effect of an instruction on local liveness information,
     *  going backwards from its successor.
     */
    private static LiveRange[] updateLiveness(FlowInstruction instr,
          LiveRange[] liveness)
          throws CloneNotSupportedException {
        switch (instr.opcode) {
        // aload, sload, aload_n, sload_n, sinc, ret, sinc_w
        case 21:
        case 22:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 89:
        case 114:
        case 150:
            return defineLocal(1, instr, instr.arg, liveness);

        // iload, iload_n, iinc, iinc_w
        case 23:
        case 32:
        case 33:
        case 34:
        case 35:
        case 90:
        case 151:
            return defineLocal(2, instr, instr.arg, liveness);
              
        // astore, sstore, astore_n, sstore_n
        case 40:
        case 41:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
            return killLocal(1, instr, instr.arg, liveness);

        // istore, istore_n
        case 42:
        case 51:
        case 52:
        case 53:
        case 54:
            return killLocal(2, instr, instr.arg, liveness);
                
        // getfield_*_this and putfield_*_this use local 0
        case 173:
        case 174:
        case 175:
        case 176:
        case 181:
        case 182:
        case 183:
        case 184:
            return defineLocal(1, instr, 0, liveness);

        }

        return liveness;
    }

    /**
     *  Classifies a given local as a single of double, allocating a LiveRange 
     *  if necessary.
     */
    private static LiveRange[] defineLocal(int size, FlowInstruction instr,
          int slot, LiveRange[] liveness) throws CloneNotSupportedException {
        liveness = (LiveRange[])liveness.clone();
        if (liveness[slot] == null) {
            liveness[slot] = new LiveRange(size);
        }
        if (size == 2) { 
            liveness[slot + 1] = null;
        }
        instr.local_liverange = liveness[slot];
        return liveness;
    }

    /**
     *  Records the live range a store writes to and removes the stored
     *  local (one or two slots) from the liveness information.
     */
    private static LiveRange[] killLocal(int size, FlowInstruction instr,
          int slot, LiveRange[] liveness) throws CloneNotSupportedException {
        if (instr.local_liverange == null && liveness[slot] != null) {
            instr.local_liverange = liveness[slot];
        }
        liveness = (LiveRange[])liveness.clone();
        liveness[slot] = null;
        if (size == 2) {
            liveness[slot + 1] = null;
        }
        return liveness;
    }

    /**
      *  Computes the live ranges of locals, assigns the types of the incoming
      *  arguments, and checks that every store operation has a consistent
      *  local type.
      */
    static void initFrames(ClassInfo cls, InstructionRange meth,
          CodeAttribute code, FlowInstruction start)
            throws CloneNotSupportedException {
        int max_locals = code.getMaxLocals();
        LinkedList work_list = new LinkedList();

        //  init each instructions' live field
        FlowInstruction sub = start;
        while (sub != null) {
            sub.live = new LiveRange[max_locals];
            work_list.addLast(sub);
            sub = sub.next;
        }

        LiveRange.reset();
            
        //  pick an "exit" and work backwards
        while (!work_list.isEmpty()) {
     
            FlowInstruction exit = (FlowInstruction)work_list.removeLast();
            propagateToPredecessors(exit, work_list);
        }
        
        MethodSignature sig = MethodSignature.parse(
              CapFile.TypeDescr.getDescriptor(meth.getDescriptorIndex()) );
        int slot = 0;
        if ((meth.getAccessFlags() & CapFile.MF_ACC_STATIC) == 0) {
            //  non-static, so this at #0
            setLocalType(start, 0, new ObjectType(cls.getClassRef()));
            slot = 1;
        }

        for (int i = 0; i < sig.args.length; i++) {
            setLocalType(start, slot, sig.args[i].normalize());
            slot++;
        }

        //  for any remaining STOREs, cache the type
        sub = start;
        while (sub != null) {
            checkStoreType(sub);
            sub = sub.next;
        }
    }

    private static void propagateToPredecessors( FlowInstruction instr,
            LinkedList work_list ) throws CloneNotSupportedException {
        for (ControlEdge edge = instr.predecessors ; edge != null ; 
                                                   edge = edge.next) {
            LiveRange[] out;

            switch (edge.kind) {
            case ControlEdge.RET:
            case ControlEdge.JSR:
                //  keep only the variables marked in usedef
                out = new LiveRange[instr.live.length];
                for (int i = 0; i < edge.usedef.length; i++) {
                    if (edge.usedef[i]) {
                        out[i] = instr.live[i];
                    }
                }
                break;

            default:
                //  pass along variables from successor
                out = instr.live;     //  don't bother cloning, never overwritten
            }
            
            LiveRange[] in = updateLiveness(edge.instr, out);
            mergeLive(edge.instr, in, work_list);
        }
    }

    private static void mergeLive(FlowInstruction instr, LiveRange[] incoming,
          LinkedList work_list) {
        boolean changed = false;
        for (int i = 0; i<incoming.length; i++) {
            if (incoming[i] != null) {
                if (instr.live[i] != null) {
                    instr.live[i].union(incoming[i]);
                }
                else {
                    instr.live[i] = incoming[i];
                    changed = true;
                }
            }
        }
        if (changed) {
            work_list.addFirst(instr);
        }
    }

    private static void setLocalType(FlowInstruction instr, int slot, Type t) {
        if (instr.live[slot] == null) {
            return;
        }
        LiveRange lr = instr.live[slot].resolve();
        lr.type = t;
    }

    private static void checkStoreType(FlowInstruction instr) {
        Type t;
        switch (instr.opcode) {
        case 40:
        case 41:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
            t = instr.stack[instr.sp -1];
            break;

        case 42:
        case 51:
        case 52:
        case 53:
        case 54:
            t = instr.stack[instr.sp -2];
            break;

        default:
            return;
        }

        LiveRange lr = instr.local_liverange;
        if (lr == null) {
            return;
        }
        lr = instr.local_liverange.resolve();
        /*  The first time we hit a given LiveRange (basically a local var) 
         *  we just record its write type.  Later stores merge their
         *  type into it.
         */
        if (lr.type == null) {
            lr.type = t;
            return;
        }
        lr.type = t.merge(lr.type);
        if (lr.type == null) {
            throw new ParseError(decode("")+ instr.pc +decode("")+
                  lr.toString());
        }
    }

    /**
     *  Restores a scrambled string literal.
     */
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
            case 0:
                key = 39;
                break;
            case 1:
                key = 88;
                break;
            case 2:
                key = 11;
                break;
            case 3:
                key = 85;
                break;
            default:
                key = 115;
                break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        } while (i < cs.length);
        return new String(cs);
    }
}
