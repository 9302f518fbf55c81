package fr.velvefen.captransf.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Test fixture: export files written here, and the views of a CAP file's
 * components made from bytes, as CapFile would hand them out.
 */
public class CapFixture {
    public static final byte[] LANG_AID = { (byte) 0xA0, 0, 0, 0, 0x62, 0, 1 };
    public static final byte[] FRAMEWORK_AID = { (byte) 0xA0, 0, 0, 0, 0x62, 1, 1 };
    /** Class refs of java/lang/Object, java/lang/Throwable and javacard/framework/APDU once both packages are imported. */
    public static final int OBJECT = 0x8000, THROWABLE = 0x8001, APDU = 0x810A;

    /**
     * Writes java/lang.exp (Object, Throwable) and javacard/framework.exp
     * (APDU, with one field and one method) into dir.
     */
    public static void writeExportFiles(File dir) throws IOException {
        writeExport(new File(dir, "lang.exp"), "java/lang", LANG_AID, 1, 0, new Object[][] {
            { "java/lang/Object", 0, 0x0001, new String[0] },
            { "java/lang/Throwable", 1, 0x0001, new String[] { "java/lang/Object" } } });
        writeExport(new File(dir, "framework.exp"), "javacard/framework", FRAMEWORK_AID, 1, 2, new Object[][] {
            { "javacard/framework/APDU", 10, 0x0011, new String[] { "java/lang/Object" } } });
    }

    /**
     * An export file whose classes are {name, token, flags, supers}; the last
     * class gets the field "buffer" ([B, token 0) and the method "getBuffer" (()[B, token 1).
     */
    private static void writeExport(File f, String pkg, byte[] aid, int major, int minor, Object[][] classes)
            throws IOException {
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        Vector names = new Vector();  // a constant's Utf8 text, or its Classref's name with "class " before it
        DataOutputStream cp = new DataOutputStream(pool);
        int pkgName = constant(cp, names, pkg, false);
        int pkgIndex = names.size();
        names.add("package");
        cp.writeByte(13);
        cp.writeByte(0);
        cp.writeShort(pkgName);
        cp.writeByte(minor);
        cp.writeByte(major);
        cp.writeByte(aid.length);
        cp.write(aid);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeShort(pkgIndex);
        out.writeByte(classes.length);
        for (int c = 0; c < classes.length; c++) {
            boolean last = c == classes.length - 1;
            out.writeByte(((Integer) classes[c][1]).intValue());
            out.writeShort(((Integer) classes[c][2]).intValue());
            out.writeShort(constant(cp, names, (String) classes[c][0], true));
            String[] supers = (String[]) classes[c][3];
            out.writeShort(supers.length);
            for (int s = 0; s < supers.length; s++) out.writeShort(constant(cp, names, supers[s], true));
            out.writeByte(0);
            out.writeShort(last ? 1 : 0);
            if (last) {
                out.writeByte(0);
                out.writeShort(0x0001);
                out.writeShort(constant(cp, names, "buffer", false));
                out.writeShort(constant(cp, names, "[B", false));
                out.writeShort(1); // a ConstantValue attribute, which the reader skips
                out.writeShort(constant(cp, names, "ConstantValue", false));
                out.writeInt(2);
                out.writeShort(0);
            }
            out.writeShort(last ? 1 : 0);
            if (last) {
                out.writeByte(1);
                out.writeShort(0x0001);
                out.writeShort(constant(cp, names, "getBuffer", false));
                out.writeShort(constant(cp, names, "()[B", false));
            }
        }
        DataOutputStream file = new DataOutputStream(new FileOutputStream(f));
        file.writeInt(0x00FACADE);
        file.writeByte(1);
        file.writeByte(2);
        file.writeShort(names.size());
        pool.writeTo(file);
        body.writeTo(file);
        file.close();
    }

    /** The index of a Utf8 constant, or of a Classref to that name; appended when new. */
    private static int constant(DataOutputStream cp, Vector names, String text, boolean classref) throws IOException {
        String key = classref ? "class " + text : text;
        if (names.contains(key)) return names.indexOf(key);
        int utf = names.indexOf(text);
        if (utf < 0) {
            utf = names.size();
            names.add(text);
            cp.writeByte(1);
            cp.writeUTF(text);
        }
        if (!classref) return utf;
        names.add(key);
        cp.writeByte(7);
        cp.writeShort(utf);
        return names.size() - 1;
    }

    /** Loads the export files of dir and makes both packages the imports of CapFile. */
    public static void importPackages(File dir) throws IOException {
        writeExportFiles(dir);
        ImportTable.loadExportFiles(dir);
        byte[] imports = new byte[1 + 2 * (3 + 7)];
        imports[0] = 2;
        System.arraycopy(new byte[] { 0, 1, 7 }, 0, imports, 1, 3);
        System.arraycopy(LANG_AID, 0, imports, 4, 7);
        System.arraycopy(new byte[] { 0, 1, 7 }, 0, imports, 11, 3);
        System.arraycopy(FRAMEWORK_AID, 0, imports, 14, 7);
        CapFile.Import = new ImportTable(imports);
        CapFile.Import.readImports();
        ClassLookup.objectIndex = OBJECT;
        ClassLookup.throwableIndex = THROWABLE;
    }

    /**
     * A Descriptor component of one class (class_ref 0) with one method at
     * method offset 0 whose type descriptor holds the nibbles given. Sets
     * CapFile.TypeDescr from it, as CapFile.load does, and returns the class.
     */
    public static ClassInfo oneMethod(int flags, int bytecodeCount, int... nibbles) {
        byte[] b = new byte[1 + 9 + 12 + 2 + 1 + (nibbles.length + 1) / 2];
        b[0] = 1;
        b[9] = 1;                            // method_count
        b[11] = (byte) flags;
        b[15] = 2;                           // type_offset
        b[16] = (byte) (bytecodeCount >> 8);
        b[17] = (byte) bytecodeCount;
        b[24] = (byte) nibbles.length;
        for (int k = 0; k < nibbles.length; k++) b[25 + k / 2] |= nibbles[k] << ((k & 1) == 0 ? 4 : 0);
        Attribute d = new Attribute(b, "Descriptor");
        ClassInfo end = new ClassInfo(d.slice(1));
        end.next();
        CapFile.TypeDescr = new TypeDescriptor(end);
        return new ClassInfo(d.slice(1));
    }

    /** The method at the start of a Method component's bytes. */
    public static CodeAttribute method(byte[] bytes) {
        return new CodeAttribute(new Attribute(bytes, "Method"));
    }
}
