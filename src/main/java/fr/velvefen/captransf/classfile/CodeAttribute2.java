/*
 * Accesses a buffer that begins with unsigned 16-bit sizes indexed by component tag, followed by
 * one-byte counters at 0x1c to 0x1e and a list of custom-component entries from offset 0x1f.
 * addCustomComponent appends an entry and then bumps the custom count, keeping the count byte and
 * the list in step.
 */
package fr.velvefen.captransf.classfile;

public class CodeAttribute2 extends Attribute {
    CodeAttribute2(byte[] buf) {
        super(buf, decodeString(""));
    }

    public int getArrayInitSize() {
        return readUnsignedShort(0x1a);
    }

    public int getArrayInitCount() {
        return readUnsignedShort(0x18);
    }

    public int getImageSize() {
        return readUnsignedShort(0x16);
    }

    public int getComponentSize(int tag) {
        // Tag 1 maps to offset 0, tag 2 to offset 2; tag 12 gives (12-1)*2 = 22 = 0x16, the same
        // short getImageSize reads.
        return readUnsignedShort((tag - 1) * 2);
    }

    public void setComponentSize(int tag, int size) {
        writeShort((tag - 1) * 2, size);
    }

    public int getImportCount() {
        return readUnsignedByte(0x1c);
    }

    public int getAppletCount() {
        return readUnsignedByte(29);
    }

    public int getCustomCount() {
        return readUnsignedByte(0x1e);
    }

    public Attribute getCustomComponents() {
        return slice(0x1f);
    }

    /**
     * An entry is a one-byte tag, a two-byte size, a one-byte AID length and the AID itself, so a
     * 5-byte AID adds 1+2+1+5 = 9 bytes; the length must fit in one byte.
     */
    public void addCustomComponent(int tag, int size, byte[] aid) {
        component.appendByte(tag);
        component.appendShort(size);
        component.appendByte(aid.length);
        component.appendBytes(aid);
        // The count is raised only after the entry bytes are appended, so a reader using
        // getCustomCount sees the new entry complete.
        writeByte(0x1e, getCustomCount() + 1);
    }

    // decodes an obfuscated string literal
    private static String decodeString(String enc) {
        char[] s = enc.toCharArray();
        int len = s.length;
        int i = 0;
        do {
            int key;
            // Five keys are used in turn by position modulo 5, each char XORed with its key.
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 29;
                    break;
            }
            s[i] ^= key;
            i++;
        } while (i < len);
        return new String(s);
    }
}
