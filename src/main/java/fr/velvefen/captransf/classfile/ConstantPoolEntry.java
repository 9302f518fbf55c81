package fr.velvefen.captransf.classfile;

/**
 * A 4-byte entry of the ConstantPool component: u1 tag, then a class_ref
 * (bytes 1-2) and a token, or for a static reference {0, u2 offset} when internal
 * and {0x80|package_token, class_token, token} when external.
 */
public class ConstantPoolEntry extends Attribute {
    ConstantPoolEntry(Attribute view) {
        super(view);
    }

    public int getTag() {
        return readUnsignedByte(0);
    }

    /** The class_ref of bytes 1-2. */
    public int getClassRef() {
        return readUnsignedShort(1);
    }

    /** True for an external reference. */
    public boolean isExternal() {
        return (readUnsignedByte(1) & 0x80) != 0;
    }

    /** The offset of an internal static reference. */
    public int getOffset() {
        return readUnsignedShort(2);
    }

    public void setOffset(int offset) {
        writeShort(2, offset);
    }
}
