package fr.velvefen.captransf.classfile;

/**
 * A method of the Method component: its header {u1 flags<<4 | max_stack,
 * u1 nargs<<4 | max_locals}, or with the extended flag 8 {u1 flags<<4,
 * u1 max_stack, u1 nargs, u1 max_locals}, then its bytecodes.
 */
public class CodeAttribute extends Attribute {
    CodeAttribute(Attribute view) {
        super(view);
    }

    private boolean isExtended() {
        return (getFlags() & 8) != 0;
    }

    public int getFlags() {
        return readUnsignedByte(0) >> 4;
    }

    public int getMaxStack() {
        return isExtended() ? readUnsignedByte(1) : readUnsignedByte(0) & 0x0F;
    }

    /** The number of argument words. */
    public int argCount() {
        return isExtended() ? readUnsignedByte(2) : readUnsignedByte(1) >> 4;
    }

    /** The whole frame: the arguments and the other locals. */
    public int getMaxLocals() {
        return argCount() + (isExtended() ? readUnsignedByte(3) : readUnsignedByte(1) & 0x0F);
    }

    /** A new view on the first bytecode. */
    public Attribute getCode() {
        return slice(isExtended() ? 4 : 2);
    }
}
