/*
 * Manages a constant pool stored as a two-byte count followed by four-byte entries. addConstant
 * returns the index of an existing tag-1 entry with the same reference, or appends one, raising
 * both the count and the shared extra-classref counter on TypeDescr.
 */
package fr.velvefen.captransf.classfile;

public class ConstantPool extends Attribute {
    ConstantPool(byte[] buf) {
        super(buf, decodeString(""));
    }

    public int getCount() {
        return readUnsignedShort(0);
    }

    public void setCount(int count) {
        writeShort(0, count);
    }

    public ConstantPoolEntry getEntryAt(int i) {
        // Entry i begins after the two-byte count at 2 + 4*i, so entry 3 starts at byte 14.
        return new ConstantPoolEntry(slice(2 + i * 4));
    }

    public int addConstant(int ref) {
        int count = getCount();
        // Only tag-1 entries are compared, so the same reference stored under another tag is not
        // reused.
        for (int i = 0; i < count; i++) {
            ConstantPoolEntry entry = getEntryAt(i);
            int tag = entry.getTag();
            if (tag == 1) {
                if (entry.getClassRef() == ref) {
                    return i;
                }
            }
        }
        // appends a new 4-byte entry: tag, reference, padding
        component.appendByte(1);
        component.appendShort(ref);
        component.appendByte(0);
        setCount(count + 1);
        // Only appended entries bump this shared counter; a reused entry leaves it unchanged.
        CapFile.TypeDescr.num_extra_constant_classref++;
        // Indexes start at 0, so the old count is the index of the entry just added.
        return count;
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
                    key = 16;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 10;
                    break;
            }
            s[i] ^= key;
            i++;
        } while (i < len);
        return new String(s);
    }
}
