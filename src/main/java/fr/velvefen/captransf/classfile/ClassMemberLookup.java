package fr.velvefen.captransf.classfile;

import fr.velvefen.captransf.exportfile.MethodInfo;

import java.util.Enumeration;

public class ClassMemberLookup {
    public static ClassInfo findMethodEntry(int methodDesc) {
        ClassInfo method4_table = CapFile.Descriptor.getFirstClass();
        for (int i = CapFile.Descriptor.getClassCount(); i > 0; i--) {
            for (int j = 0; j < method4_table.getMethodCount(); j++) {
                InstructionRange rec = method4_table.methodAt(j);
                if (rec.getMethodOffset() == methodDesc) {
                    return method4_table;
                }
            }
            method4_table.next();
        }
        throw new CapFormatException(decodeString("") + methodDesc);
    }

    public static MethodSignature findMethodByFlags(int classref, int mid, boolean instance_needed_p) {
        int classref0 = classref;
        while (true) {
            if (ClassLookup.isExternal(classref0)) {
                if (classref0 == 0xffff) return null;
                Enumeration methods = ClassLookup.findClassFile(classref0).methods.elements();
                while (methods.hasMoreElements()) {
                    MethodInfo rec = (MethodInfo) methods.nextElement();
                    if (mid == rec.token) {
                        // a method with this name is matched like a static one
                        boolean is_static_p = (rec.access_flag & 0x08) != 0
                                || rec.getName().equals(decodeString(""));
                        if (instance_needed_p == is_static_p) {
                            return MethodSignature.parse(rec.getDescriptor());
                        }
                    }
                }
                return null;
            }
            ClassInfo method4_table = ClassLookup.findDescriptor(classref0);
            for (int i = 0; i < method4_table.getMethodCount(); i++) {
                InstructionRange rec = method4_table.methodAt(i);
                if (mid == rec.getToken()) {
                    boolean is_static_p = (rec.getAccessFlags() & 0x88) != 0;
                    if (instance_needed_p == is_static_p) {
                        return MethodSignature.parse(CapFile.TypeDescr.getDescriptor(rec.getDescriptorIndex()));
                    }
                }
            }
            {
                int class_flags = CapFile.Class.getClassAt(classref0).getAccessFlags();
                boolean is_interface_p = (class_flags & 0x08) != 0;
                if (is_interface_p) {
                    return null;
                }
                if (instance_needed_p) {
                    return null;
                }
                // continue the search in the superclass
                classref0 = CapFile.Class.getClassAt(classref0).getSuperClassRef();
            }
        }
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
                    key = 68;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 55;
                    break;
            }
            s[i] ^= key;
            i++;
        } while (i < len);
        return new String(s);
    }
}
