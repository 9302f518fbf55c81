package fr.velvefen.captransf.classfile;

/**
 * A field of a class of the Descriptor component: u1 token, u1 access_flags,
 * 3-byte field_ref, u2 type (0x8002-0x8005 primitive, else a type offset).
 */
public class MemberInfo extends Attribute {
    MemberInfo(Attribute view) {
        super(view);
    }

    public int getType() {
        return readUnsignedShort(5);
    }

    public void setType(int type) {
        writeShort(5, type);
    }
}
