/*
 * Reads a class list with a one-byte count at offset 0 and records from offset 1. The type
 * descriptor data has no stored offset; it lies after the last class record and is found by
 * walking past every record.
 */
package fr.velvefen.captransf.classfile;

public class MethodTable extends Attribute {
    MethodTable(byte[] buf) {
        super(buf, decodeString(""));
    }

    public int getClassCount() {
        return readUnsignedByte(0);
    }

    public ClassInfo getFirstClass() {
        return new ClassInfo(slice(1));
    }

    public TypeDescriptor getTypeDescriptor() {
        ClassInfo t = getFirstClass();
        int cnt = getClassCount();
        // One next() per class: with 3 classes the cursor ends past the third record, where the
        // descriptor starts; with 0 classes it stays at offset 1.
        for (; cnt > 0; cnt--) t.next();
        return new TypeDescriptor(t);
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
                    key = 32;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 39;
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
