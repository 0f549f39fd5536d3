package com.jalmevel.android.common.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This is an utility class used to create and extract ZIP files.
 **/

public class Archiver {

    private static final String LOG_TAG = "Archiver";
    /**
     * Used both as the read chunk and as the input buffer size.
     */
    private static final int BUFFER_SIZE = 2046;

    /**
     * Creates a ZIP file composed of other files.
     *
     * @param files       the files to be zipped
     * @param zipFilePath where to create the ZIP file
     * @throws IOException whenever one of the files couldn't be added to the zip file.
     **/

    public static void zip(String[] files, String zipFilePath) throws IOException {

        BufferedInputStream origin = null;
        FileInputStream fi;

        ZipOutputStream out =
                new ZipOutputStream(new BufferedOutputStream(
                        new FileOutputStream(zipFilePath)));

        try {
            byte data[] = new byte[BUFFER_SIZE];

            for (int i = 0; i < files.length; i++) {

                fi = new FileInputStream(files[i]);
                origin =
                        new BufferedInputStream(fi, BUFFER_SIZE);
                try {
                    ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    // Closes each input before the next file is opened, even when writing the
                    // entry fails.
                    origin.close();
                }
            }
        } finally {
            // Closed on every path, so a failure leaves a partial ZIP at zipFilePath.
            out.close();
        }
    }

    /**
     * Extracts a ZIP file to a directory.
     *
     * @param _zipFile        ZIP file location
     * @param _targetLocation where to extract the files from the ZIP file
     **/

    public static void unzip(String _zipFile, String _targetLocation) throws IOException {

        try {
            FileInputStream fin = new FileInputStream(_zipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze;

            while ((ze = zin.getNextEntry()) != null) {

                Log.d("Decompress", "Unzipping " + ze.getName());

                // Resolved before the directory check, so directory entries that leave the base
                // are rejected too.
                File entryFile = resolveEntry(_targetLocation, ze.getName());

                if (ze.isDirectory()) {
                    checkDirectory(_targetLocation, ze.getName());
                } else {

                    entryFile.getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(entryFile);
                    // Copies one byte per call and stops at the end of the current entry.
                    for (int c = zin.read(); c != -1; c = zin.read()) {
                        fout.write(c);
                    }

                    zin.closeEntry();
                    fout.close();
                }

            }
            zin.close();
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            throw e;
        }
    }

    /**
     * Resolves a ZIP entry name against the extraction location and makes sure the
     * result stays inside the directory the entries are extracted to.
     */
    private static File resolveEntry(String targetLocation, String name) throws IOException {
        String dir = targetLocation.endsWith("/") || targetLocation.endsWith(File.separator)
                ? targetLocation : new File(targetLocation).getParent();
        if (dir == null || dir.isEmpty()) {
            dir = ".";
        }
        File base = new File(dir).getCanonicalFile();
        File target = new File(targetLocation + name).getCanonicalFile();
        // The added separator stops a sibling such as "/data/outer" from matching the base
        // "/data/out".
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Entry is outside of the target directory: " + name);
        }
        return target;
    }

    /**
     * @param name - filename to check if a directory exist or nor
     * @param path - the directory where the file is located
     */
    private static void checkDirectory(String path, String name) {

        File fd = new File(path + name);
        if (!fd.exists()) {
            fd.mkdirs();
        }
    }


}
