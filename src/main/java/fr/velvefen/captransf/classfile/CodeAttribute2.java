package fr.velvefen.captransf.classfile;

public class CodeAttribute2 extends Attribute {
    CodeAttribute2(byte[] buf) {
        super(buf, decodeString(""));
    }

    public int getMaxStack() {
        return readUnsignedShort(0x1a);
    }

    public int getMaxLocals() {
        return readUnsignedShort(0x18);
    }

    public int getFlags() {
        return readUnsignedShort(0x16);
    }

    public int getLocalIndex(int i) {
        return readUnsignedShort((i - 1) * 2);
    }

    public void setLocal(int i, int val) {
        writeShort((i - 1) * 2, val);
    }

    public int getCodeLength() {
        return readUnsignedByte(0x1c);
    }

    public int getLength() {
        return readUnsignedByte(29);
    }

    public int getCodeCount() {
        return readUnsignedByte(0x1e);
    }

    public Attribute getCode() {
        return slice(0x1f);
    }

    public void addAttribute(int name_index, int length, byte[] code) {
        component.appendByte(name_index);
        component.appendShort(length);
        component.appendByte(code.length);
        component.appendBytes(code);
        writeByte(0x1e, getCodeCount() + 1);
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
