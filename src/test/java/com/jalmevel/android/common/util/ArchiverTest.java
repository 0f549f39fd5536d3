/*
 * Tests Archiver's zip and unzip on files in a JUnit TemporaryFolder. One test zips two files from
 * different folders and unzips them into an empty folder. The others hand-build archives: one with
 * an entry that escapes the target, one with a file under a folder that has no folder entry of its
 * own. A last test checks that a missing archive is reported as an IOException.
 */
package com.jalmevel.android.common.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ArchiverTest {

    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so every test's "out"
     * folder starts empty.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void filesZippedAreExtractedAgainUnderTheirNames() throws Exception {
        File first = write(folder.newFile("first.txt"), "one");
        File second = write(new File(folder.newFolder("nested"), "second.log"), "two\nlines");
        String zip = new File(folder.getRoot(), "bundle.zip").getPath();

        // The two files sit in different folders, and their paths are passed as an array along
        // with the path of the archive to create.
        Archiver.zip(new String[] {first.getPath(), second.getPath()}, zip);
        File target = folder.newFolder("out");
        // The target is passed with a trailing separator.
        Archiver.unzip(zip, target.getPath() + "/");

        assertEquals("one", read(new File(target, "first.txt")));
        // "second.log" comes out at the top of the target and not under "nested", so entries keep
        // only the file name.
        assertEquals("two\nlines", read(new File(target, "second.log")));
    }

    @Test
    public void entriesLeavingTheTargetFolderAreNotWritten() throws Exception {
        File zip = folder.newFile("evil.zip");
        // Built by hand, because Archiver.zip is not used to make an entry named "../escaped.txt".
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write(1);
            out.closeEntry();
        }
        File target = folder.newFolder("out");

        // Unzip fails with an IOException instead of skipping the entry.
        assertThrows(IOException.class, () -> Archiver.unzip(zip.getPath(), target.getPath() + "/"));

        assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
        // The target stays empty, so nothing is written for the rejected entry.
        assertTrue(target.list().length == 0);
    }

    @Test
    public void aFileInASubfolderWithoutAFolderEntryIsExtracted() throws Exception {
        File zip = folder.newFile("nested.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The archive has no "docs/" entry, so unzip must create the folder itself before
            // writing the file.
            out.putNextEntry(new ZipEntry("docs/readme.txt"));
            out.write("read me".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        File target = folder.newFolder("out");

        Archiver.unzip(zip.getPath(), target.getPath() + "/");

        assertEquals("read me", read(new File(target, "docs/readme.txt")));
    }

    @Test
    public void aMissingArchiveIsReportedAsAnError() throws Exception {
        File target = folder.newFolder("out");

        // A path with no archive behind it makes unzip throw an IOException.
        assertThrows(IOException.class, () -> Archiver.unzip(new File(folder.getRoot(), "none.zip").getPath(),
                target.getPath() + "/"));
    }
}
