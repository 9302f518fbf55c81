package fr.velvefen.captransf.classfile;

import java.util.Arrays;

/**
 * The type_descriptor_info of the Descriptor component: u2 constant_pool_count,
 * u2 constant_pool_types[] (0xFFFF: none), then the type descriptors
 * {u1 nibble_count, nibbles}. Type offsets count from its first byte.
 */
public class TypeDescriptor extends Attribute {
    /** Classref constants that ConstantPool.addConstant appended since the load. */
    public int num_extra_constant_classref;

    /** How far buildIndexMap moved the type descriptors. */
    private int shift;

    private static final String[] NIBBLE_TYPES =
        { null, "V", "Z", "B", "S", "I", "L", null, null, null, "[Z", "[B", "[S", "[I", "[L" };

    TypeDescriptor(Attribute view) {
        super(view);
    }

    public int getCount() {
        return readUnsignedShort(0);
    }

    /** The type offset of constant i, 0xFFFF for none. */
    public int getDescriptorIndex(int i) {
        return readUnsignedShort(2 + 2 * i);
    }

    public void setEntry(int i, int type) {
        writeShort(2 + 2 * i, type);
    }

    /** The descriptor at a type offset, as "(parameters)result"; a class is "L#" + its hex class_ref + ";". */
    public String getDescriptor(int offset) {
        return descriptorAt(slice(offset));
    }

    static String descriptorAt(Attribute at) {
        int count = at.readUnsignedByte(0);
        int first = 2 * (at.ofs + 1);
        StringBuffer params = new StringBuffer();
        String type = null;
        for (int k = 0; k < count; ) {
            int n = at.component.getNibble(first + k++);
            String t = n < NIBBLE_TYPES.length ? NIBBLE_TYPES[n] : null;
            if (t == null) throw new CapFormatException("bad type nibble " + n);
            if (t.endsWith("L")) {
                int ref = 0;
                for (int j = 0; j < 4; j++) ref = ref << 4 | at.component.getNibble(first + k++);
                t = t + "#" + Integer.toHexString(ref) + ";";
            }
            if (type != null) params.append(type);
            type = t;
        }
        return "(" + params + ")" + type;
    }

    /** Gives each appended Classref constant a 0xFFFF type slot, which moves every type descriptor. */
    public void buildIndexMap() {
        shift = 2 * num_extra_constant_classref;
        int at = ofs + 2 + 2 * getCount();
        byte[] data = new byte[component.size + shift];
        System.arraycopy(component.data, 0, data, 0, at);
        Arrays.fill(data, at, at + shift, (byte) 0xFF);
        System.arraycopy(component.data, at, data, at + shift, component.size - at);
        component.data = data;
        component.size = data.length;
        writeShort(0, getCount() + num_extra_constant_classref);
    }

    /** The new place of a type offset after buildIndexMap. */
    public int mapIndex(int offset) {
        return offset + shift;
    }
}
