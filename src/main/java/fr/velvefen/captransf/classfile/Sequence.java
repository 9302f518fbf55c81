package fr.velvefen.captransf.classfile;

/**
 * A table held in a byte array: one count byte, then that many 8-byte records, then the remaining body.
 */
public class Sequence extends Attribute {
    public Sequence(byte[] b) {
        super(b, decode(""));
    }

    public ExceptionEntry recordAt(int index) {
        return new ExceptionEntry(slice(1 + index * 8));
    }

    public int count() {
        return readUnsignedByte(0);
    }

    public Attribute bodyView() {
        return slice(1 + count() * 8);
    }

    public Attribute sliceAt(int offset) {
        return slice(offset);
    }

    public CodeAttribute itemAt(int offset) {
        return new CodeAttribute(slice(offset));
    }

    // XOR each character with a repeating five-value key
    private static String decode(String k) {
        char[] src = k.toCharArray();
        int length = src.length;
        int ii = 0;
        do {
            int _ix_ = ii % 5;
            src[ii] = (char) (src[ii] ^ (_ix_ == 0 ? 119 : (_ix_ == 1 ? 6 : (_ix_ == 2 ? 14 : (_ix_ == 3 ? 41 : 2)))));
            ii++;
        } while (ii < length);
        return new String(src);
    }
}
