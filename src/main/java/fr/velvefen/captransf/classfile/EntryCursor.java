package fr.velvefen.captransf.classfile;

/**
 * A cursor on the classes of the Export component: u2 class_offset,
 * u1 static_field_count, u1 static_method_count, u2 field offsets[], u2 method offsets[].
 */
public class EntryCursor extends Attribute {
    EntryCursor(Attribute view) {
        super(view);
    }

    public int getClassRef() {
        return readUnsignedShort(0);
    }

    /** The number of static methods. */
    public int getStaticMethodCount() {
        return readUnsignedByte(3);
    }

    /** The offset of static method j. */
    public int getStaticMethod(int j) {
        return readUnsignedShort(4 + 2 * readUnsignedByte(2) + 2 * j);
    }

    public void setStaticMethod(int j, int offset) {
        writeShort(4 + 2 * readUnsignedByte(2) + 2 * j, offset);
    }

    /** Moves to the next class. */
    public void next() {
        advance(4 + 2 * (readUnsignedByte(2) + getStaticMethodCount()));
    }
}
