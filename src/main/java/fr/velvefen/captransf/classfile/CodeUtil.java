package fr.velvefen.captransf.classfile;

/** A cursor on the applets of the Applet component: u1 AID_length, AID, u2 install_method_offset. */
public class CodeUtil extends Attribute {
    CodeUtil(Attribute view) {
        super(view);
    }

    public int getInstallMethodOffset() {
        return readUnsignedShort(1 + readUnsignedByte(0));
    }

    public void setInstallMethodOffset(int offset) {
        writeShort(1 + readUnsignedByte(0), offset);
    }

    /** Moves to the next applet. */
    public void advance() {
        advance(3 + readUnsignedByte(0));
    }
}
