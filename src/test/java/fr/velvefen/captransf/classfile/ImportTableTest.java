/*
 * Checks ImportTable against export files written by CapFixture: loading from a single file or
 * from a folder, finding a package by name, AID or version, the classes, fields and methods read
 * from a file, resolving imported classes through ClassLookup, and refusing a file that is not an
 * export file. Loading and lookups are static calls, so each test loads what it needs before it
 * queries.
 */
package fr.velvefen.captransf.classfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.velvefen.captransf.exportfile.ClassInfo;
import fr.velvefen.captransf.exportfile.ExportFile;
import fr.velvefen.captransf.exportfile.FieldInfo;
import fr.velvefen.captransf.exportfile.MethodInfo;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportTableTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A package_info: minor, major, AID_length, AID. */
    private static ByteCursor packageInfo(int minor, int major, byte[] aid) {
        byte[] b = new byte[3 + aid.length];
        b[0] = (byte) minor;
        b[1] = (byte) major;
        b[2] = (byte) aid.length;
        System.arraycopy(aid, 0, b, 3, aid.length);
        return new ByteCursor(new Attribute(b, "package_info"));
    }

    @Test
    public void exportFilesAreLoadedFromAFolderAndAsOneFile() throws Exception {
        File dir = tmp.newFolder("exp");
        CapFixture.writeExportFiles(dir);
        // A path to one .exp file is accepted, as well as a folder.
        ImportTable.loadExportFiles(new File(dir, "lang.exp"));
        ExportFile lang = ImportTable.findByPackage("java/lang");
        assertEquals("java/lang", lang.getPackageName());

        ImportTable.loadExportFiles(dir);
        ExportFile fw = ImportTable.findByPackage("javacard/framework");
        // findByAid finds the framework although this package_info says minor 0 and the file says
        // minor 2, so the version plays no part in that lookup.
        assertSame(fw, ImportTable.findByAid(packageInfo(0, 1, CapFixture.FRAMEWORK_AID)));
        assertArrayEquals(CapFixture.FRAMEWORK_AID, fw.getPackageEntry().AID);
        assertEquals(1, fw.getPackageEntry().major_version);
        assertEquals(2, fw.getPackageEntry().minor_version);
        assertSame(fw, ImportTable.findByVersion(packageInfo(2, 1, CapFixture.FRAMEWORK_AID)));
        // With major 2 instead of the file's 1, no package matches and null comes back.
        assertNull(ImportTable.findByVersion(packageInfo(2, 2, CapFixture.FRAMEWORK_AID)));

        ClassInfo apdu = (ClassInfo) fw.classes.get(0);
        assertEquals("javacard/framework/APDU", apdu.getName());
        assertEquals(10, apdu.token);
        // access_flag keeps the raw flags the fixture wrote.
        assertEquals(0x0011, apdu.access_flag);
        assertEquals(1, apdu.supers.length);
        assertEquals("java/lang/Object", apdu.getSuperName(0));
        FieldInfo buffer = (FieldInfo) apdu.fields.get(0);
        assertEquals(0, buffer.token);
        assertEquals("[B", buffer.getDescriptor());
        MethodInfo getBuffer = (MethodInfo) apdu.methods.get(0);
        assertEquals(1, getBuffer.token);
        assertEquals(0x0001, getBuffer.access_flag);
        assertEquals("getBuffer", getBuffer.getName());
        assertEquals("()[B", getBuffer.getDescriptor());
    }

    @Test
    public void importedClassesResolveThroughClassLookup() throws Exception {
        CapFixture.importPackages(tmp.newFolder("exp"));
        int apdu = ClassLookup.findClassIndex("javacard/framework/APDU");
        // OBJECT and THROWABLE are 0x8000 and 0x8001, tokens 0 and 1 of the first import; APDU's
        // 0x810A holds its token 10 in the low byte and points at the second import in the high
        // byte.
        assertEquals(CapFixture.APDU, apdu);
        assertEquals(CapFile.CF_ACC_PUBLIC | CapFile.CF_ACC_FINAL, ClassLookup.getAccessFlags(apdu));
        assertTrue(ClassLookup.isSubclassOf(apdu, CapFixture.OBJECT));
        // APDU's only super is Object, and Throwable's is Object as well, so Object is their
        // common superclass.
        assertEquals(CapFixture.OBJECT, ClassLookup.commonSuperclass(apdu, CapFixture.THROWABLE));
        // a package the CAP file does not import is added to the imports
        assertEquals(CapFixture.OBJECT, ClassLookup.findClassIndex("java/lang/Object"));
    }

    @Test(expected = CapFormatException.class)
    public void aFileThatIsNoExportFileIsRefused() throws Exception {
        File f = tmp.newFile("bad.exp");
        // Loading must fail with CapFormatException rather than accept these bytes.
        java.nio.file.Files.write(f.toPath(), new byte[] { 0, 0x0A, 0x0C, 0x0D, 1, 2 });
        ImportTable.loadExportFiles(f);
    }
}
