package fr.velvefen.captransf.classfile;

/**
 * A class or interface of the Class component: u1 flags<<4 | interface_count,
 * then for a class u2 super_class_ref, u1 declared_instance_size,
 * u1 first_reference_token, u1 reference_count, u1 public_method_table_base,
 * u1 public_method_table_count, u1 package_method_table_base,
 * u1 package_method_table_count, u2 public_virtual_method_table[],
 * u2 package_virtual_method_table[].
 */
public class MemberClass extends Attribute {
    MemberClass(Attribute view) {
        super(view);
    }

    public int getAccessFlags() {
        return readUnsignedByte(0) >> 4;
    }

    public int getSuperClassRef() {
        return readUnsignedShort(1);
    }

    /** The size of the public virtual method table. */
    public int getPublicMethodCount() {
        return readUnsignedByte(7);
    }

    public int getPublicMethod(int j) {
        return readUnsignedShort(10 + 2 * j);
    }

    public void setPublicMethod(int j, int offset) {
        writeShort(10 + 2 * j, offset);
    }

    /** The size of the package virtual method table. */
    public int getPackageMethodCount() {
        return readUnsignedByte(9);
    }

    public int getPackageMethod(int j) {
        return readUnsignedShort(10 + 2 * (getPublicMethodCount() + j));
    }

    public void setPackageMethod(int j, int offset) {
        writeShort(10 + 2 * (getPublicMethodCount() + j), offset);
    }
}
