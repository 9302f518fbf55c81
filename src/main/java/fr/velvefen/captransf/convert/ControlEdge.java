/*
 * Control-flow edges between FlowInstructions, each of one of four kinds. Each constructor fixes
 * which optional fields are set: usedef for RET and JSR edges, catch_type for exception edges,
 * neither for regular ones. Because every constructor takes the existing list head as next, a new
 * edge is built in front of the list it joins. toString formats each kind differently and relies
 * on the kind-specific field being present.
 */
package fr.velvefen.captransf.convert;

import fr.velvefen.captransf.classfile.Type;

/**
 * Class representing a control-flow edge.  Can be part of a linked list,
 * with a "next" pointer, since many control-flow edges will be attached
 * to each FlowInstruction object.
 */
class ControlEdge {
    FlowInstruction instr;
    /**
     * Holds one of REGULAR, RET, JSR or EXN; toString picks its format from this value.
     */
    int kind;
    public static final int REGULAR = 0;
    public static final int RET     = 1;
    public static final int JSR     = 2;
    public static final int EXN     = 3;
    /**
     * Indexed by local slot; a true entry marks that slot as carried across the edge.
     */
    boolean[] usedef;       // only for RET and JSR edges
    Type catch_type;        // only for EXN edges
    ControlEdge next;

    /**
     * Used for RET and JSR edges, where the caller supplies both the kind and the usedef array.
     */
    ControlEdge(FlowInstruction instr, int kind, boolean[] usedef,
          ControlEdge next) {
        this.kind = kind;
        this.instr = instr;
        this.usedef = usedef;
        this.catch_type = null;
        this.next = next;
    }

    /**
     * Builds an exception edge; the kind is always EXN and no usedef is kept.
     */
    ControlEdge(FlowInstruction instr, Type catch_type, ControlEdge next) {
        this.kind = EXN;
        this.instr = instr;
        this.usedef = null;
        this.catch_type = catch_type;
        this.next = next;
    }

    ControlEdge(FlowInstruction instr, ControlEdge next) {
        this.kind = REGULAR;
        this.instr = instr;
        this.usedef = null;
        this.catch_type = null;
        this.next = next;
    }

    public String toString() {
        switch (kind) {
        case REGULAR:
            return decode("") + instr.pc;
        
        case RET:
        case JSR:
            StringBuffer sbuf = new StringBuffer();
            // Lists the slot numbers whose flag is true, each followed by a space; for example
            // {true, false, true} gives "0 2 ".
            for (int i = 0; i < usedef.length; i++) {
                if (usedef[i]) {
                    sbuf.append(i);
                    sbuf.append(' ');
                }
            }
                
            return (kind == JSR ? decode("") : decode("")) + instr.pc + decode("") +
                sbuf.toString();

        case EXN:
            return decode("") + instr.pc + decode("") + catch_type.toString();
            
        // Reached only when kind holds a value other than the four constants.
        default:
            return decode("");
        }
    }

    /**
     *  Restores a scrambled string literal.
     */
    private static String decode(String s) {
        // XORs each character with a key that cycles through five values by index mod 5; for
        // example, index 6 gives 6 % 5 = 1, so key 121.
        char[] cs = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
            case 0:
                key = 7;
                break;
            case 1:
                key = 121;
                break;
            case 2:
                key = 79;
                break;
            case 3:
                key = 74;
                break;
            default:
                key = 19;
                break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        } while (i < cs.length);
        return new String(cs);
    }
}
