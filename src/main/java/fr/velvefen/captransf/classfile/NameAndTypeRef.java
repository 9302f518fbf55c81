/*
 * Reads a list with a one-byte count at offset 0, returning the first record, which begins at
 * offset 1, as a CodeUtil.
 */
package fr.velvefen.captransf.classfile;

public class NameAndTypeRef extends Attribute {
    NameAndTypeRef(byte[] buf) {
        super(buf, decodeString(""));
    }

    public int getCount() {
        // One unsigned byte, so the count ranges from 0 to 255.
        return readUnsignedByte(0);
    }

    public CodeUtil getFirstApplet() {
        // Only the first record is returned; reaching later ones is left to the CodeUtil it
        // returns.
        return new CodeUtil(slice(1));
    }

    // decodes an obfuscated string literal
    private static String decodeString(String enc) {
        char[] s = enc.toCharArray();
        int len = s.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 114;
                    break;
            }
            s[i] ^= key;
            i++;
        } while (i < len);
        return new String(s);
    }
}
