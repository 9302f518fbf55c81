/*
 * Drives the makeijc command line end to end on a CAP sample copied into a fresh temporary folder,
 * capturing everything it prints and reading the .ijc or .h file it writes beside the input.
 * Expected images are built from the sample's own component entries, concatenated in ORDER, so
 * each test compares the tool's output byte for byte against that concatenation. Archives built
 * with JarOutputStream from those same components must give the same image as the sample itself.
 */
package com.lordevik.javacard.jctools.ijc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MakeIJCTest {
    /** The sample's components in the reference order, as LO.0 to LO.10 list them; it has no Export. */
    static final String[] ORDER = { "Header", "Directory", "Import", "Applet", "Class", "Method",
        "StaticField", "ConstantPool", "RefLocation", "Descriptor" };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The sample under test, set anew before every test, so outputs such as hello.ijc land in that
     * test's own folder next to it.
     */
    File cap;

    @Before
    public void copySample() throws Exception {
        // The outputs take this base name, as the tests that look for hello.ijc and hello.h show.
        cap = new File(tmp.getRoot(), "hello.cap");
        try (InputStream in = getClass().getResourceAsStream("/hello.cap")) {
            Files.copy(in, cap.toPath());
        }
    }

    /** Runs makeijc as a user does; returns what it printed. */
    static String run(String... args) throws Exception {
        // The real streams are kept so the finally block can restore them even when main throws;
        // out and err both go to one buffer, so messages from either appear in the returned text.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream p = new PrintStream(buf, true);
        System.setOut(p);
        System.setErr(p);
        try {
            MakeIJC.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    /**
     * Reads one component's bytes straight from the sample archive, under its package folder.
     */
    byte[] component(String name) throws Exception {
        try (JarFile jar = new JarFile(cap)) {
            return jar.getInputStream(jar.getEntry("com/acme/hello/javacard/" + name + ".cap")).readAllBytes();
        }
    }

    /** The expected image: the components in order, less those left out. */
    byte[] image(String... leftOut) throws Exception {
        ByteArrayOutputStream img = new ByteArrayOutputStream();
        // Walks ORDER rather than the archive, so the expected image follows the reference order
        // whatever order the entries have in the file.
        for (String c : ORDER) {
            if (!java.util.Arrays.asList(leftOut).contains(c)) img.write(component(c));
        }
        return img.toByteArray();
    }

    /** Writes the sample's components, in the reference order, into out. */
    void putComponents(JarOutputStream out) throws Exception {
        for (String c : ORDER) {
            out.putNextEntry(new ZipEntry("com/acme/hello/javacard/" + c + ".cap"));
            out.write(component(c));
        }
    }

    /**
     * readAllBytes throws if the tool wrote no image.
     */
    byte[] ijc() throws Exception {
        return Files.readAllBytes(new File(tmp.getRoot(), "hello.ijc").toPath());
    }

    @Test
    public void noArgumentPrintsTheUsage() throws Exception {
        String out = run();
        assertTrue(out.contains("Acme Java Card 2.1 IJC Generator"));
        assertTrue(out.contains("usage: makeijc [-options] jar/cap"));
    }

    @Test
    public void versionIsPrinted() throws Exception {
        String out = run("-version", cap.getPath());
        assertTrue(out.contains("Version 1.5"));
        assertTrue(out.contains("ijc generation status: success"));
    }

    @Test
    public void theImageHoldsTheComponentsInReferenceOrder() throws Exception {
        String out = run(cap.getPath());
        // The output path is the input's, with .cap replaced by .ijc, in the same folder.
        assertTrue(out.contains("generated file = " + new File(tmp.getRoot(), "hello").getPath() + ".ijc"));
        assertTrue(out.contains("ijc generation status: success"));
        assertArrayEquals(image(), ijc());
    }

    @Test
    public void fastDownloadLeavesOutTheDescriptorAndZeroesItsSize() throws Exception {
        String out = run("-type", "fastDownload", cap.getPath());
        assertTrue(out.contains("ijc generation status: success"));
        byte[] expected = image("Descriptor");
        // the Directory follows the 20-byte Header: tag, size, then the size of tag 11 at 3 + 2 * 10
        int at = 20 + 3 + 20;
        // Worked: 20 + 3 + 20 = 43 is the first byte of the Descriptor's size and 44 its second;
        // the sample has 71 there, and the tool must write 0 in its place, leaving byte 43 as it
        // was.
        assertEquals(71, expected[at + 1]);
        expected[at + 1] = 0;
        assertArrayEquals(expected, ijc());
    }

    @Test
    public void theCHeaderHoldsThePackageTheAppletAidAndTheStaticSpace() throws Exception {
        String out = run("-C", cap.getPath());
        assertTrue(out.contains("generated C structure = "));
        String h = new String(Files.readAllBytes(new File(tmp.getRoot(), "hello.h").toPath()));
        assertTrue(h.contains("const C_BYTE package_test_app[] = {"));
        // The Header component is printed as a comment holding its entry path, then its bytes in
        // 0x form, eight to a line, the lines joined by MakeIJC.eol.
        assertTrue(h.contains(" /* com/acme/hello/javacard/Header.cap */" + MakeIJC.eol
                + " 0x01, 0x00, 0x11, 0xde, 0xca, 0xff, 0xed, 0x01," + MakeIJC.eol));
        // The sample has no Export component, so no line names one.
        assertFalse(h.contains("Export.cap"));
        assertTrue(h.contains("const C_BYTE pappletAID[] = { 0xa0, 0x00, 0x00, 0x00, 0x62, 0x12, 0x34, 0x01,};"));
        // image_size 4 and one preinitialized array
        assertTrue(h.contains("#define STATIC_SPACE 10"));
    }

    @Test
    public void verbosePrintsTheStatistics() throws Exception {
        String out = run("-verbose", cap.getPath());
        assertTrue(out.contains("Export.cap not present"));
        // The three printed sizes agree: 277 = 12 + 265.
        assertTrue(out.contains("Total     size: 277 "));
        assertTrue(out.contains("Link-info size: 12 "));
        assertTrue(out.contains("Post-link size: 265 "));
        assertTrue(out.contains("Number of Applets in Cap file = 1"));
        assertTrue(out.contains("Number of packages imported = 2"));
        assertTrue(out.contains("Number of preinitialized arrays = 1"));
        assertTrue(out.contains("Space needed for static data = 10"));
        assertTrue(out.contains("(C6 Tag) = 287"));
    }

    @Test
    public void aJarWithAManifestGivesTheSameImage() throws Exception {
        File jar = new File(tmp.getRoot(), "hello.jar");
        Manifest mf = new Manifest();
        mf.getMainAttributes().putValue("Manifest-Version", "1.0");
        // The manifest given to the constructor is written first, ahead of every component.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
            putComponents(out);
        }
        String out = run(jar.getPath());
        assertTrue(out.contains("ijc generation status: success"));
        assertArrayEquals(image(), ijc());
    }

    @Test
    public void aStreamedArchiveWithItsManifestLastGivesTheSameImage() throws Exception {
        File jar = new File(tmp.getRoot(), "hello.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            putComponents(out);
            // Here the manifest comes after every component, so the tool meets it last; the
            // progress line shows it was still read.
            out.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            out.write("Manifest-Version: 1.0\r\n\r\n".getBytes());
        }
        String out = run(jar.getPath());
        assertTrue(out.contains("Processing manisfest file..."));
        assertTrue(out.contains("ijc generation status: success"));
        assertArrayEquals(image(), ijc());
    }

    @Test
    public void anEntryAtTheRootIsNoComponent() throws Exception {
        File jar = new File(tmp.getRoot(), "hello.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // An entry outside any package folder comes first and must be passed over, leaving the
            // image unchanged.
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("hello".getBytes());
            putComponents(out);
        }
        String out = run(jar.getPath());
        assertTrue(out.contains("ijc generation status: success"));
        assertArrayEquals(image(), ijc());
    }

    @Test
    public void optionsOfTheTransformationAreWarningsInOtherTypes() throws Exception {
        // Under the default type, -tag with its value 0x81 and -int are accepted but only warned
        // about, one warning each, and generation still succeeds.
        String out = run("-tag", "0x81", "-int", cap.getPath());
        assertTrue(out.contains("WARNING: [int] option is not taken in account in the referenceOrder scheme"));
        assertTrue(out.contains("WARNING: [tag] option is not taken in account in the referenceOrder scheme"));
        assertTrue(out.contains("ijc generation status: success  [2 warnings]"));
    }

    @Test
    public void anUnknownTypeFails() throws Exception {
        String out = run("-type", "bogus", cap.getPath());
        assertTrue(out.contains("Invalid property file: bogus"));
        assertTrue(out.contains("ijc generation status: failed"));
        // A failed run leaves no image behind.
        assertFalse(new File(tmp.getRoot(), "hello.ijc").exists());
    }

    @Test
    public void onCardVerifierHandsTheExportFilesToTheTransformer() throws Exception {
        File exp = tmp.newFolder("exp");
        // The export file sits two folders below the one given with -expFileDir, yet param[1]
        // shows it was found, named by its absolute path, while the CAP file is passed by its
        // canonical path.
        File lang = new File(tmp.newFolder("exp", "java", "lang"), "lang.exp");
        Files.write(lang.toPath(), new byte[] { 0, (byte) 0xFA, (byte) 0xCA, (byte) 0xDE });
        String out = run("-type", "onCardVerifier", "-expFileDir", exp.getPath(), cap.getPath());
        // the transformer gets -noint, the export files, -tag 0x80, -s and the CAP file, and stops
        // at the first of its hidden strings
        assertTrue(out.contains("param[0] = -noint"));
        assertTrue(out.contains("param[1] = " + lang.getAbsolutePath()));
        assertTrue(out.contains("param[2] = -tag"));
        assertTrue(out.contains("param[3] = 0x80"));
        assertTrue(out.contains("param[4] = -s"));
        assertTrue(out.contains("param[5] = " + cap.getCanonicalPath()));
        assertTrue(out.contains("transformation for on card Verifier: PROBLEM ENCOUNTERED"));
        assertTrue(out.contains("ijc generation status: failed"));
        assertFalse(new File(tmp.getRoot(), "hello.ijc").exists());
    }
}
