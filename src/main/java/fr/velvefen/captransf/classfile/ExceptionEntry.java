package fr.velvefen.captransf.classfile;

/**
 * An exception handler of the Method component: u2 start_offset,
 * u2 stop bit 0x8000 | active_length, u2 handler_offset, u2 catch_type_index.
 */
public class ExceptionEntry extends Attribute {
    ExceptionEntry(Attribute view) {
        super(view);
    }

    public int startPc() {
        return readUnsignedShort(0);
    }

    public int endPc() {
        return startPc() + (readUnsignedShort(2) & 0x7FFF);
    }

    public int handlerPc() {
        return readUnsignedShort(4);
    }

    public int getCatchType() {
        return readUnsignedShort(6);
    }

    /** Sets the range and the handler, keeping the stop bit. */
    public void set(int start, int end, int handler) {
        writeShort(0, start);
        writeShort(2, (readUnsignedShort(2) & 0x8000) | (end - start));
        writeShort(4, handler);
    }
}
