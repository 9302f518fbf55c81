/*
 * Decodes one bytecode from a view into opcode, arg, arg2 and info, and encodes it back with emit;
 * size gives the encoded length from the current fields. LAYOUT maps each opcode to an operand
 * layout, filled once by the static block; opcodes it never sets keep layout 0, NONE, and take one
 * byte. Branch offsets become absolute pcs on decode and relative ones again on emit, so pc and
 * the target pcs must hold their final values before emit is called.
 */
package fr.velvefen.captransf.classfile;

/**
 * A bytecode: its pc in the method, its opcode and its operands. A branch
 * holds its target's pc in arg; a switch holds a TableSwitchInfo or a
 * LookupSwitchInfo in info; the short loads and stores (aload_1 ...) hold
 * their local in arg.
 */
public class BaseInstruction {
    /**
     * The instruction's offset in the method's bytecode; branch offsets are counted from it.
     */
    public int pc;
    public int opcode;
    /**
     * Meaning depends on the layout: a local, a constant, an index or a target pc; arg2 holds the
     * second operand of the two-operand layouts.
     */
    public int arg;
    public int arg2;
    public Object info;

    // operand layouts, and the size of the fixed ones
    private static final int NONE = 0, S1 = 1, U1 = 2, S2 = 3, U2 = 4, S4 = 5, BR1 = 6, BR2 = 7,
            NIBBLES = 8, INC = 9, INC_W = 10, TYPE = 11, INTERFACE = 12, TABLE = 13, LOOKUP = 14;
    /**
     * Indexed by layout, NONE through INTERFACE; TABLE and LOOKUP have no entry because size
     * computes them. Example: U2 is 4, so SIZE[4] = 3, the opcode plus a u2.
     */
    private static final int[] SIZE = { 1, 2, 2, 3, 3, 5, 2, 3, 2, 3, 4, 4, 5 };
    private static final byte[] LAYOUT = new byte[256];

    static {
        set(16, 16, S1); set(18, 18, S1); set(17, 17, S2); set(19, 19, S2); set(20, 20, S4);
        set(21, 23, U1); set(40, 42, U1); set(114, 114, U1); set(131, 138, U1); set(144, 144, U1);
        set(173, 176, U1); set(181, 184, U1);
        set(63, 64, NIBBLES); set(89, 90, INC); set(150, 151, INC_W);
        set(96, 112, BR1); set(113, 113, BR2); set(152, 168, BR2);
        set(115, 116, TABLE); set(117, 118, LOOKUP);
        set(123, 130, U2); set(139, 141, U2); set(143, 143, U2); set(145, 145, U2);
        set(169, 172, U2); set(177, 180, U2);
        set(142, 142, INTERFACE); set(148, 149, TYPE);
    }

    private static void set(int from, int to, int layout) {
        // Both ends are included, so set(21, 23, U1) covers 21, 22 and 23.
        for (int op = from; op <= to; op++) LAYOUT[op] = (byte) layout;
    }

    protected BaseInstruction(int opcode) {
        this.opcode = opcode;
    }

    protected BaseInstruction(int opcode, int arg) {
        this(opcode);
        this.arg = arg;
    }

    protected BaseInstruction(int opcode, int arg, int arg2) {
        this(opcode, arg);
        this.arg2 = arg2;
    }

    protected BaseInstruction(BaseInstruction i) {
        this(i.opcode, i.arg, i.arg2);
        pc = i.pc;
        // info is copied as a reference, so a copied switch shares its TableSwitchInfo or
        // LookupSwitchInfo with the original.
        info = i.info;
    }

    /** Decodes the instruction at the view, whose pc in the method is given. */
    public static BaseInstruction decodeAt(int pc, Attribute at) {
        BaseInstruction i = new BaseInstruction(at.readUnsignedByte(0));
        i.pc = pc;
        int op = i.opcode;
        switch (LAYOUT[op]) {
        case NONE:
            // Groups of four opcodes each encode the local in the opcode itself: op 29 gives (29 -
            // 24) % 4 = 1.
            if (op >= 24 && op <= 35) i.arg = (op - 24) % 4;
            else if (op >= 43 && op <= 54) i.arg = (op - 43) % 4;
            break;
        case S1: i.arg = at.byteAt(1); break;
        case U1: i.arg = at.readUnsignedByte(1); break;
        case S2: i.arg = at.readShort(1); break;
        case U2: i.arg = at.readUnsignedShort(1); break;
        case S4: i.arg = at.readInt(1); break;
        // The signed offset is added to pc, so arg is the target pc: pc 10 with byte -4 gives 6.
        case BR1: i.arg = pc + at.byteAt(1); break;
        case BR2: i.arg = pc + at.readShort(1); break;
        case NIBBLES:
            // Byte 0x31 gives arg 3 and arg2 1.
            i.arg = at.readUnsignedByte(1) >> 4;
            i.arg2 = at.readUnsignedByte(1) & 0x0F;
            break;
        case INC: i.arg = at.readUnsignedByte(1); i.arg2 = at.byteAt(2); break;
        case INC_W: i.arg = at.readUnsignedByte(1); i.arg2 = at.readShort(2); break;
        case TYPE: i.arg = at.readUnsignedByte(1); i.arg2 = at.readUnsignedShort(2); break;
        case INTERFACE:
            // Five bytes in all: the first operand byte goes into info, the u2 into arg, the last
            // byte into arg2.
            i.info = Integer.valueOf(at.readUnsignedByte(1));
            i.arg = at.readUnsignedShort(2);
            i.arg2 = at.readUnsignedByte(4);
            break;
        case TABLE: {
            int w = i.wordSize();
            TableSwitchInfo t = new TableSwitchInfo();
            t.dfl = pc + at.readShort(1);
            // Layout: u2 default at 1, low at 3, high at 3 + w, then u2 offsets from 3 + 2w. A
            // short switch with low 1 and high 3 has 3 targets, read at 7, 9 and 11.
            t.low = i.readWord(at, 3);
            t.targets = new int[i.readWord(at, 3 + w) - t.low + 1];
            for (int k = 0; k < t.targets.length; k++)
                t.targets[k] = pc + at.readShort(3 + 2 * w + 2 * k);
            i.info = t;
        } break;
        case LOOKUP: {
            int w = i.wordSize();
            LookupSwitchInfo l = new LookupSwitchInfo();
            l.dfl = pc + at.readShort(1);
            // The u2 count at 3 is followed by pairs of a word match and a u2 offset, w + 2 bytes
            // each; in an int switch, pair k starts at 5 + 6k.
            int n = at.readUnsignedShort(3);
            l.matches = new int[n];
            l.targets = new int[n];
            for (int k = 0; k < n; k++) {
                l.matches[k] = i.readWord(at, 5 + (w + 2) * k);
                l.targets[k] = pc + at.readShort(5 + (w + 2) * k + w);
            }
            i.info = l;
        } break;
        }
        return i;
    }

    /** The size of a switch's values: 2 for the short switches, 4 for the int ones. */
    private int wordSize() {
        // Opcodes 115 and 117 read 2-byte values; 116 and 118 read 4-byte ones.
        return opcode == 115 || opcode == 117 ? 2 : 4;
    }

    private int readWord(Attribute at, int i) {
        return wordSize() == 2 ? at.readShort(i) : at.readInt(i);
    }

    private void appendWord(CodeBuffer out, int v) {
        if (wordSize() == 2) out.appendShort(v);
        else out.appendInt(v);
    }

    /** The encoded size, from the current opcode and operands. */
    public int size() {
        switch (LAYOUT[opcode]) {
        // Must match the layout decodeAt reads: a short table switch with 3 targets takes 3 + 4 +
        // 6 = 13 bytes.
        case TABLE: return 3 + 2 * wordSize() + 2 * ((TableSwitchInfo) info).targets.length;
        case LOOKUP: return 5 + (wordSize() + 2) * ((LookupSwitchInfo) info).targets.length;
        default: return SIZE[LAYOUT[opcode]];
        }
    }

    /** Appends the encoded instruction; branch offsets count from pc. */
    public void emit(CodeBuffer out) {
        // Operands are written in the same order decodeAt reads them, so decoding and emitting an
        // unchanged instruction gives back its bytes.
        out.appendByte(opcode);
        switch (LAYOUT[opcode]) {
        case S1: case U1: out.appendByte(arg); break;
        case S2: case U2: out.appendShort(arg); break;
        case S4: out.appendInt(arg); break;
        // Subtracting pc turns the stored target back into a relative offset; a moved instruction
        // needs its new pc and its target's new pc.
        case BR1: out.appendByte(arg - pc); break;
        case BR2: out.appendShort(arg - pc); break;
        // arg2 must be below 16, or its bits run into arg's nibble.
        case NIBBLES: out.appendByte(arg << 4 | arg2); break;
        case INC: out.appendByte(arg); out.appendByte(arg2); break;
        case INC_W: case TYPE: out.appendByte(arg); out.appendShort(arg2); break;
        case INTERFACE:
            out.appendByte(((Integer) info).intValue());
            out.appendShort(arg);
            out.appendByte(arg2);
            break;
        case TABLE: {
            TableSwitchInfo t = (TableSwitchInfo) info;
            out.appendShort(t.dfl - pc);
            appendWord(out, t.low);
            // high is rebuilt from low and the target count, so adding or removing targets changes
            // the range.
            appendWord(out, t.low + t.targets.length - 1);
            for (int k = 0; k < t.targets.length; k++) out.appendShort(t.targets[k] - pc);
        } break;
        case LOOKUP: {
            LookupSwitchInfo l = (LookupSwitchInfo) info;
            out.appendShort(l.dfl - pc);
            // The count comes from targets, so matches needs at least as many entries.
            out.appendShort(l.targets.length);
            for (int k = 0; k < l.targets.length; k++) {
                appendWord(out, l.matches[k]);
                out.appendShort(l.targets[k] - pc);
            }
        } break;
        }
    }

    public String describe() {
        // Shows only opcode, arg and arg2, without pc or info.
        return opcode + " " + arg + " " + arg2;
    }
}
