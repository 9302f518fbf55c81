package fr.velvefen.captransf.classfile;

/**
 * A method of a class of the Descriptor component: u1 token, u1 access_flags,
 * u2 method_offset, u2 type_offset, u2 bytecode_count,
 * u2 exception_handler_count, u2 exception_handler_index.
 */
public class InstructionRange extends Attribute {
    InstructionRange(Attribute view) {
        super(view);
    }

    /** The token. */
    public int getToken() {
        return readUnsignedByte(0);
    }

    public int getAccessFlags() {
        return readUnsignedByte(1);
    }

    /** The method offset in the Method component. */
    public int getMethodOffset() {
        return readUnsignedShort(2);
    }

    public void setMethodOffset(int offset) {
        writeShort(2, offset);
    }

    public int getDescriptorIndex() {
        return readUnsignedShort(4);
    }

    public void setDescriptorIndex(int type) {
        writeShort(4, type);
    }

    /** The bytecode count. */
    public int length() {
        return readUnsignedShort(6);
    }

    public void setLength(int count) {
        writeShort(6, count);
    }

    public int exceptionCount() {
        return readUnsignedShort(8);
    }

    public int exceptionStart() {
        return readUnsignedShort(10);
    }
}
