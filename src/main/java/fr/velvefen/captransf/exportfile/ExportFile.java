/*
 * Reads an export file in a single pass into its package name, its package entry and a list of
 * ClassInfo. The constant pool is read first into an array, so later indices resolve to names and
 * descriptors through it; package entries sit in a parallel array with the same indices.
 * Interfaces, field names and field attributes are skipped. A wrong magic or an unknown constant
 * tag fails with an IOException.
 */
package fr.velvefen.captransf.exportfile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * An export file (.exp): u4 magic 0x00FACADE, u1 minor, u1 major, the constant
 * pool, u2 this_package, then the exported classes with their fields and methods.
 */
public class ExportFile {
    private static final int MAGIC = 0x00FACADE;
    private static final int CONSTANT_Utf8 = 1, CONSTANT_Integer = 3, CONSTANT_Classref = 7,
            CONSTANT_Package = 13;

    private String packageName;
    private PackageEntry packageEntry;
    public Vector classes = new Vector();

    public PackageEntry getPackageEntry() {
        return packageEntry;
    }

    public String getPackageName() {
        return packageName;
    }

    public static ExportFile load(File file) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            // The stream is closed in finally, so it is also closed when reading throws.
            return new ExportFile().read(in);
        } finally {
            in.close();
        }
    }

    private ExportFile read(DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC) throw new IOException("not an export file");
        // One u2 consumes both version bytes, which are dropped.
        in.readUnsignedShort(); // minor, major
        // a String for Utf8, an Integer for Integer, the name index for Classref and Package
        Object[] constants = new Object[in.readUnsignedShort()];
        // Has the same indices as constants, and is non-null only where a Package constant sits.
        PackageEntry[] packages = new PackageEntry[constants.length];
        for (int i = 0; i < constants.length; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
            case CONSTANT_Utf8: constants[i] = in.readUTF(); break;
            case CONSTANT_Integer: constants[i] = Integer.valueOf(in.readInt()); break;
            case CONSTANT_Classref: constants[i] = Integer.valueOf(in.readUnsignedShort()); break;
            case CONSTANT_Package:
                in.readUnsignedByte(); // flags
                // The name index is stored like a Classref's, so nameOf resolves both tags alike.
                constants[i] = Integer.valueOf(in.readUnsignedShort());
                PackageEntry pe = packages[i] = new PackageEntry();
                pe.minor_version = in.readUnsignedByte();
                pe.major_version = in.readUnsignedByte();
                pe.AID = new byte[in.readUnsignedByte()];
                in.readFully(pe.AID);
                break;
            default:
                throw new IOException("unknown constant tag " + tag);
            }
        }
        int thisPackage = in.readUnsignedShort();
        // packageEntry stays null when this_package names a constant of another tag.
        packageEntry = packages[thisPackage];
        packageName = nameOf(constants, thisPackage);
        // The class count is a u1.
        for (int n = in.readUnsignedByte(); n > 0; n--) {
            ClassInfo ci = new ClassInfo();
            ci.token = in.readUnsignedByte();
            ci.access_flag = in.readUnsignedShort();
            ci.name = nameOf(constants, in.readUnsignedShort());
            ci.supers = new String[in.readUnsignedShort()];
            for (int i = 0; i < ci.supers.length; i++) ci.supers[i] = nameOf(constants, in.readUnsignedShort());
            // A u1 interface count, then that many u2 indices, all skipped.
            in.skipBytes(2 * in.readUnsignedByte()); // interfaces
            for (int f = in.readUnsignedShort(); f > 0; f--) {
                FieldInfo fi = new FieldInfo();
                fi.token = in.readUnsignedByte();
                fi.access_flag = in.readUnsignedShort();
                in.readUnsignedShort(); // name
                fi.descriptor = (String) constants[in.readUnsignedShort()];
                // Each attribute is a u2 name index and a u4 length, and its body is skipped by
                // that length.
                for (int a = in.readUnsignedShort(); a > 0; a--) {
                    in.readUnsignedShort();
                    in.skipBytes(in.readInt());
                }
                ci.fields.add(fi);
            }
            for (int m = in.readUnsignedShort(); m > 0; m--) {
                MethodInfo mi = new MethodInfo();
                mi.token = in.readUnsignedByte();
                mi.access_flag = in.readUnsignedShort();
                mi.name = (String) constants[in.readUnsignedShort()];
                mi.descriptor = (String) constants[in.readUnsignedShort()];
                ci.methods.add(mi);
            }
            classes.add(ci);
        }
        return this;
    }

    /** The Utf8 name of a Classref or Package constant. */
    private static String nameOf(Object[] constants, int index) {
        // Two lookups: the index gives an Integer name index, which gives the Utf8 string. If
        // constants[5] holds 2 and constants[2] holds "a/b", the result is "a/b".
        return (String) constants[((Integer) constants[index]).intValue()];
    }
}
