package fr.velvefen.captransf.classfile;

/**
 * A cursor on the classes of the Descriptor component: u1 token, u1 access_flags,
 * u2 this_class_ref, u1 interface_count, u2 field_count, u2 method_count,
 * u2 interfaces[], fields of 7 bytes, methods of 12 bytes.
 */
public class ClassInfo extends Attribute {
    ClassInfo(Attribute view) {
        super(view);
    }

    public int getFlags() {
        return readUnsignedByte(1);
    }

    /** The class's own class_ref. */
    public int getClassRef() {
        return readUnsignedShort(2);
    }

    /** The number of fields. */
    public int getFieldCount() {
        return readUnsignedShort(5);
    }

    /** The number of methods. */
    public int getMethodCount() {
        return readUnsignedShort(7);
    }

    private int fieldsOffset() {
        return 9 + 2 * readUnsignedByte(4);
    }

    /** Field i. */
    public MemberInfo fieldAt(int i) {
        return new MemberInfo(slice(fieldsOffset() + 7 * i));
    }

    public InstructionRange methodAt(int i) {
        return new InstructionRange(slice(fieldsOffset() + 7 * getFieldCount() + 12 * i));
    }

    /** Moves to the next class. */
    public void next() {
        advance(fieldsOffset() + 7 * getFieldCount() + 12 * getMethodCount());
    }
}
