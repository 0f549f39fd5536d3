/*
 * Tests DeviceStorage against Robolectric's application context. Zip bundles are built in memory,
 * extracted with saveZipFile and read back from the folder it returns. The tests cover a bundle
 * with an entry pointing outside its folder, folder entries, dotted names and files without an
 * extension. Separate tests append lines to a log file with addLine and read it back with
 * readFile, including a missing file and an empty line.
 */
package com.jalmevel.android.common.storage;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceStorageTest {

    private Application context;
    private DeviceStorage storage;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        storage = new DeviceStorage(context);
    }

    /**
     * Arguments alternate entry name and entry text, so an odd count would run past the array.
     */
    private static ZipInputStream zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the archive's central directory, so the bytes are
        // taken only after the try block ends.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int k = 0; k < namesAndTexts.length; k += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[k]));
                out.write(namesAndTexts[k + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aZipBundleIsExtractedIntoItsOwnFolderAndLogLinesAreReadBack() throws Exception {
        // saveZipFile returns the path of the folder the bundle was extracted into.
        String folder = storage.saveZipFile(zip("index.html", "<p>hi</p>", "img/logo.png", "png"), "bundle1");

        assertEquals("<p>hi</p>", read(new File(folder, "index.html")));
        assertEquals("png", read(new File(folder, "img/logo.png")));

        assertTrue(storage.addLine("logs", "terminal.log", "first"));
        assertTrue(storage.addLine("logs", "terminal.log", "second"));
        // Each added line is followed by "\n", so two lines read back as "first\nsecond\n".
        assertEquals("first\nsecond\n", storage.readFile("logs", "terminal.log"));
    }

    @Test
    public void aBundleWithAnEntryOutsideItsFolderIsRefused() throws Exception {
        // A bundle with an entry that climbs out through "../" gives null instead of a folder
        // path.
        assertNull(storage.saveZipFile(zip("ok.txt", "fine", "../outside.txt", "bad"), "bundle2"));

        // The parent of a bundle folder is where "../outside.txt" would have been written, so the
        // test checks that no file appeared there.
        File images = new File(storage.saveZipFile(zip("a.txt", "a"), "bundle3")).getParentFile();
        assertFalse(new File(images, "outside.txt").exists());
    }

    @Test
    public void missingOrEmptyLogsReadAsEmpty() throws Exception {
        // A log that was never written reads as an empty string, not as an error.
        assertEquals("", storage.readFile("logs", "none.log"));
        assertTrue(storage.addLine("logs", "empty.log", ""));
        // Adding an empty line still writes its newline.
        assertEquals("\n", storage.readFile("logs", "empty.log"));
    }

    @Test
    public void aBundleWithFolderEntriesIsExtracted() throws Exception {
        // "img/" is a folder entry with no content. It must not block extraction of the file
        // inside it.
        String folder = storage.saveZipFile(zip("img/", "", "img/logo.png", "png"), "bundle4");

        assertEquals("png", read(new File(folder, "img/logo.png")));
    }

    @Test
    public void dottedFolderAndBundleNamesAndFilesWithoutExtensionAreExtracted() throws Exception {
        // Dots in a folder name and in the bundle name ("bundle.5"), and a file with no extension,
        // must all extract normally.
        String folder = storage.saveZipFile(zip("lib.v2/app.js", "js", "LICENSE", "text"), "bundle.5");

        assertEquals("js", read(new File(folder, "lib.v2/app.js")));
        assertEquals("text", read(new File(folder, "LICENSE")));
    }
}
