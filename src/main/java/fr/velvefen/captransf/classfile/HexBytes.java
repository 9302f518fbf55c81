package fr.velvefen.captransf.classfile;

public class HexBytes {

    /**
     * Convert a ByteCursor to a bytes array and put a terminal byte at the end of that array.
     * Sequences shorter than 16 bytes get one extra byte for it, longer ones have their last byte replaced.
     */
    public static byte[] toBytesWithTrailer(ByteCursor src, int trailer) {
        int length = src.getAidLength();
        byte[] v = new byte[length < 16 ? length + 1 : length];
        Attribute content = src.getAid();
        for (int i = 0; i < length; i++) {
            v[i] = (byte) content.byteAt(i);
        }
        v[v.length - 1] = (byte) trailer;
        return v;
    }

    /**
     * Parse a string holding a ':'-separated list of numbers, in any notation accepted by
     * Integer.decode, into one byte per number.
     * If a part is not a number, the string content is used as is, as a bytes array.
     * The result must hold between 5 and 16 bytes.
     */
    public static byte[] parseHex(String s) {
        byte b[];
        try {
            byte buf[] = new byte[16];
            int count = 0;
            int i = 0;
            while (i < s.length()) {
                int end = s.indexOf(':', i);
                if (end == -1) end = s.length();
                if (count >= 16) throw new CapFormatException(decode("") + s + decode(""));
                buf[count++] = Integer.decode(s.substring(i, end)).byteValue();
                i = end + 1;
            }
            b = new byte[count];
            System.arraycopy(buf, 0, b, 0, count);
        } catch (NumberFormatException e) {
            // not a list of numbers: use the string content as is
            b = s.getBytes();
        }
        if (b.length < 5 || b.length > 16) {
            throw new CapFormatException(decode("") + s + decode(""));
        }
        return b;
    }

    /**
     * @return true if the two given byte sequences have the same length and content.
     */
    public static boolean sameContent(ByteCursor v1, ByteCursor v2) {
        int size = v1.getAidLength();
        if (size != v2.getAidLength()) return false;
        Attribute first = v1.getAid();
        Attribute second = v2.getAid();
        for (int i = 0; i < size; i++) {
            if (first.byteAt(i) != second.byteAt(i)) return false;
        }
        return true;
    }

    /**
     * @return true if the given byte sequence has the same length and content as the given array.
     */
    public static boolean matchesBytes(ByteCursor v1, byte[] v2) {
        if (v1.getAidLength() != v2.length) return false;
        Attribute content = v1.getAid();
        for (int i = 0; i < v2.length; i++) {
            if (content.byteAt(i) != v2[i]) return false;
        }
        return true;
    }

    /**
     * @return the bytes formatted as ':'-separated hexadecimal values
     */
    public static String toHexString(ByteCursor src) {
        int length = src.getAidLength();
        Attribute v = src.getAid();
        StringBuffer r = new StringBuffer(20);
        for (int i = 0; i < length; i++) {
            if (i > 0) r.append(':');
            r.append(Integer.toHexString(v.readUnsignedByte(i)));
        }
        return r.toString();
    }

    // XOR each character with a repeating five-value key
    private static String decode(String k) {
        char[] src = k.toCharArray();
        int length = src.length;
        int ii = 0;
        do {
            int _ix_ = ii % 5;
            src[ii] = (char) (src[ii] ^ (_ix_ == 0 ? 98 : (_ix_ == 1 ? 79 : (_ix_ == 2 ? 60 : (_ix_ == 3 ? 55 : 16)))));
            ii++;
        } while (ii < length);
        return new String(src);
    }
}
