/*
 * Wraps a component buffer and hands out views of it at byte offsets, as a ConstantPoolEntry
 * through getEntry or a MemberClass through getClassAt.
 */
package fr.velvefen.captransf.classfile;

public class EntryRef extends Attribute {
    EntryRef(byte[] buf) {
        super(buf, decodeString(""));
    }

    public ConstantPoolEntry getEntry(int index) {
        // index is used directly as a byte offset into the buffer; it is not multiplied by an
        // entry size.
        return new ConstantPoolEntry(slice(index));
    }

    /** The class or interface at a class_ref of this package. */
    public MemberClass getClassAt(int classref) {
        // classref is likewise the byte offset of the class record within this component.
        return new MemberClass(slice(classref));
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
                    key = 88;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 36;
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
