package fr.velvefen.captransf.classfile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CapFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A CAP file holding an empty Header component in the given package folder. */
    File cap(String name, String folder) throws Exception {
        File f = tmp.newFile(name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f))) {
            out.putNextEntry(new ZipEntry(folder + "/Header.cap"));
            out.write(new byte[] { 1, 0, 0 });
        }
        return f;
    }

    /** The message load ends with; a load stops at the hidden name of the first standard component. */
    static String loadError(File f) {
        try {
            CapFile.load(f);
        } catch (CapFormatException e) {
            return e.getMessage();
        }
        fail();
        return null;
    }

    @Test
    public void aSecondLoadTakesTheFolderOfItsOwnFile() throws Exception {
        loadError(cap("a.cap", "com/acme/a/javacard"));
        String second = loadError(cap("b.cap", "com/acme/b/javacard"));
        assertTrue(second.contains("com/acme/b/javacard/Header.cap"));
        assertFalse(second.contains("com/acme/a/javacard"));
    }
}
