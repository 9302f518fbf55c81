/*
 * Resolves methods against a package's class records. findClassOfMethod walks the classes in
 * stored order from the descriptor's first class, comparing each method's offset, and throws
 * CapFormatException when nothing matches. findMethodSignature matches a method token either
 * against an external class's export data or against local class records. It also requires
 * static-ness to agree, and for instance lookups in non-interface classes it climbs the superclass
 * chain until it finds a match or a stopping case returns null.
 */
package fr.velvefen.captransf.classfile;

import fr.velvefen.captransf.exportfile.MethodInfo;

import java.util.Enumeration;

public class ClassMemberLookup {
    public static ClassInfo findClassOfMethod(int methodOffset) {
        ClassInfo clazz = CapFile.Descriptor.getFirstClass();
        // i only counts down getClassCount(); clazz is one cursor moved forward by next() after
        // each class, so the loop steps through the classes in stored order.
        for (int i = CapFile.Descriptor.getClassCount(); i > 0; i--) {
            for (int j = 0; j < clazz.getMethodCount(); j++) {
                InstructionRange rec = clazz.methodAt(j);
                if (rec.getMethodOffset() == methodOffset) {
                    return clazz;
                }
            }
            clazz.next();
        }
        // Reached only when no method record of any visited class has this offset; the offset is
        // appended to the message.
        throw new CapFormatException(decodeString("") + methodOffset);
    }

    /**
     * Loops instead of recursing: each pass examines one class and, on a miss, replaces classref
     * with the superclass reference before the next pass.
     */
    public static MethodSignature findMethodSignature(int classref, int mid, boolean static_needed_p) {
        while (true) {
            if (ClassLookup.isExternal(classref)) {
                // 0xffff ends the walk with null instead of looking up an external class.
                if (classref == 0xffff) return null;
                Enumeration methods = ClassLookup.findClassFile(classref).methods.elements();
                while (methods.hasMoreElements()) {
                    MethodInfo rec = (MethodInfo) methods.nextElement();
                    // A token match alone does not return; static-ness must also agree, otherwise
                    // later methods with the same token are still checked.
                    if (mid == rec.token) {
                        // a method with this name is matched like a static one
                        boolean is_static_p = (rec.access_flag & 0x08) != 0
                                || rec.getName().equals(decodeString(""));
                        if (static_needed_p == is_static_p) {
                            return MethodSignature.parse(rec.getDescriptor());
                        }
                    }
                }
                // Only this one external class is searched; its superclasses are not followed.
                return null;
            }
            ClassInfo clazz = ClassLookup.findDescriptor(classref);
            for (int i = 0; i < clazz.getMethodCount(); i++) {
                InstructionRange rec = clazz.methodAt(i);
                if (mid == rec.getToken()) {
                    // Locally, methods flagged static or init both count as static, mirroring the
                    // name test applied to external methods.
                    boolean is_static_p = (rec.getAccessFlags() & (CapFile.MF_ACC_STATIC | CapFile.MF_ACC_INIT)) != 0;
                    if (static_needed_p == is_static_p) {
                        return MethodSignature.parse(CapFile.TypeDescr.getDescriptor(rec.getDescriptorIndex()));
                    }
                }
            }
            {
                int class_flags = CapFile.Class.getClassAt(classref).getAccessFlags();
                boolean is_interface_p = (class_flags & CapFile.ACC_INTERFACE) != 0;
                // Interfaces end the search without looking at a superclass.
                if (is_interface_p) {
                    return null;
                }
                // Static lookups never climb to a superclass, so a miss in this class is final.
                if (static_needed_p) {
                    return null;
                }
                // continue the search in the superclass
                classref = CapFile.Class.getClassAt(classref).getSuperClassRef();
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
            // Same five-key XOR cycle by position modulo 5, with this file's own key values.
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
