package fr.velvefen.captransf.classfile;

/**
 * A cursor on a package_info: u1 minor_version, u1 major_version, u1 AID_length, AID.
 */
class ByteCursor extends Attribute {
    ByteCursor(Attribute view) {
        super(view);
    }

    int getAidLength() {
        return readUnsignedByte(2);
    }

    Attribute getAid() {
        return slice(3);
    }

    int getMajorVersion() {
        return readUnsignedByte(1);
    }

    int getMinorVersion() {
        return readUnsignedByte(0);
    }

    /** Moves to the next package_info. */
    void next() {
        advance(3 + getAidLength());
    }
}
