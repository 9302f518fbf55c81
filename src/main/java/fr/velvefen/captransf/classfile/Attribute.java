package fr.velvefen.captransf.classfile;

/**
 * A view on a component: the component's buffer and an offset in it.
 * Reads and writes count from that offset.
 */
public class Attribute {
    public CodeBuffer component;
    public int ofs;

    public Attribute(byte[] buf, String name) {
        component = new CodeBuffer(buf, name);
    }

    Attribute(Attribute view) {
        component = view.component;
        ofs = view.ofs;
    }

    /** A new view, i bytes further on. */
    public Attribute slice(int i) {
        Attribute view = new Attribute(this);
        view.ofs += i;
        return view;
    }

    /** Moves this view n bytes further on. */
    public void advance(int n) {
        ofs += n;
    }

    public int readUnsignedByte(int i) {
        return component.getUnsignedByte(ofs + i);
    }

    public int byteAt(int i) {
        return component.getByte(ofs + i);
    }

    public int readUnsignedShort(int i) {
        return component.getUnsignedShort(ofs + i);
    }

    public int readShort(int i) {
        return component.getShort(ofs + i);
    }

    public int readInt(int i) {
        return component.getInt(ofs + i);
    }

    public void writeByte(int i, int v) {
        component.setByte(ofs + i, v);
    }

    public void writeShort(int i, int v) {
        component.setShort(ofs + i, v);
    }
}
