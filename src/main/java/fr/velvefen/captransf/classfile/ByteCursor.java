package fr.velvefen.captransf.classfile;

/**
 * A cursor on a package_info: u1 minor_version, u1 major_version, u1 AID_length, AID.
 */
class ByteCursor extends Attribute {
    ByteCursor(Attribute view) {
        super(view);
    }

    /** The AID length. */
    int size() {
        return readUnsignedByte(2);
    }

    /** The AID. */
    Attribute data() {
        return slice(3);
    }

    /** The major version. */
    int readByte() {
        return readUnsignedByte(1);
    }

    /** The minor version. */
    int readShort() {
        return readUnsignedByte(0);
    }

    /** Moves to the next package_info. */
    void skip() {
        advance(3 + size());
    }
}
