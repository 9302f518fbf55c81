/*
 * Reads and updates a fixed-layout header in a byte buffer through the Attribute helpers: a
 * four-byte value at offset 0, one-byte version numbers at offsets 4 and 5, a flag byte at offset
 * 6, and package info from offset 7 on.
 */
package fr.velvefen.captransf.classfile;

public class ClassHeader extends Attribute {
    public static final int MAGIC_NUMBER = 0xdecaffed;
    public static final int MINOR_VERSION = 1;
    public static final int MAJOR_VERSION = 2;

    ClassHeader(byte[] buf) {
        super(buf, decodeString(""));
    }

    public int getMagicValue() {
        return readInt(0);
    }

    public int getMinorVersion() {
        return readUnsignedByte(4);
    }

    public int getMajorVersion() {
        return readUnsignedByte(5);
    }

    public int getFlags() {
        return readUnsignedByte(6);
    }

    public void setIntFlag() {
        // ORs ACC_INT into the current flag byte, so other flags survive and repeated calls change
        // nothing.
        writeByte(6, getFlags() | CapFile.ACC_INT);
    }

    public ByteCursor getPackageInfo() {
        return new ByteCursor(slice(7));
    }

    // decodes an obfuscated string literal
    private static String decodeString(String enc) {
        char[] s = enc.toCharArray();
        int len = s.length;
        int i = 0;
        do {
            int key;
            // Each char is XORed with one of five keys picked by its position modulo 5, so index 6
            // uses the same key as index 1, 97.
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 88;
                    break;
            }
            s[i] ^= key;
            i++;
        } while (i < len);
        return new String(s);
    }
}
