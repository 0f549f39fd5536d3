/*
 * Stores images, unzipped bundles and appended text logs for the app, choosing between the app's
 * external files folder and a private internal folder. The constructor reads the external storage
 * state once and caches two flags, and every later call picks its base folder from them, so a
 * state change after construction goes unseen. Writes go to external storage only when it is
 * writable. Image reads try external whenever it is readable and fall back to internal when that
 * gives no bitmap. Bitmaps are saved as PNG under the PATH_ROOT_IMAGES folder plus a
 * slash-separated sub path, and zip archives are expanded below that folder in a subfolder named
 * after the archive.
 */
package com.jalmevel.android.common.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.graphics.BitmapCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DeviceStorage implements ImageStorage, FileStorage, LogStorage {

  private static final String LOG_TAG;
  private static final String PATH_ROOT_IMAGES = "images";

  static {
    LOG_TAG = DeviceStorage.class.getSimpleName();
  }

  /**
   * Used for every folder lookup, so it must outlive this object's use.
   */
  private Context context;

  /**
   * Both flags are fixed by the constructor. Available is true when the media is mounted or
   * mounted read-only, and Writable is true only when it is mounted.
   */
  private boolean isExternalStorageAvailable = false;
  private boolean isExternalStorageWritable = false;

  public DeviceStorage(Context context) {
    this.context = context;

    // Read only here; nothing later refreshes the flags.
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // We can read and write the media
      isExternalStorageAvailable = true;
      isExternalStorageWritable = true;
    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      // We can only read the media
      isExternalStorageAvailable = true;
      isExternalStorageWritable = false;
    } else {
      // Something else is wrong. It may be one of many other states, but all we need
      //  to know is we can neither read nor write
      isExternalStorageAvailable = false;
      isExternalStorageWritable = false;
    }

    Log.d(LOG_TAG, "isExternalStorageAvailable: " + isExternalStorageAvailable + ", isExternalStorageWritable: " + isExternalStorageWritable);
    Log.d(LOG_TAG, "getExternalStorageDirectory(): " + Environment.getExternalStorageDirectory() + ", getDataDirectory: " +
    Environment.getDataDirectory() + ", getDownloadCacheDirectory: " +
    Environment.getDownloadCacheDirectory() + ", getRootDirectory: " + Environment.getRootDirectory());

  }

  /**
   * Expands each entry into baseFolder/fileName and returns that folder's path, or null if any
   * step throws. Files written before a failure stay on disk. A null stream throws
   * NullPointerException before the try, so it is not turned into a null result.
   */
  @Override
  public String saveZipFile(ZipInputStream zis, String fileName) {
    // null checking
    if (zis == null) {
      throw new NullPointerException();
    }
    File baseFolder = isExternalStorageWritable ? context.getExternalFilesDir(PATH_ROOT_IMAGES) : context.getDir(PATH_ROOT_IMAGES, Context.MODE_PRIVATE);
    // For fileName "bundle1" this is "<base>/bundle1", and the entries land beneath it.
    String rootBundleElementsPath = baseFolder.toString() + "/" + fileName;
    try {
      ZipEntry ze;
      while ((ze = zis.getNextEntry()) != null) {
        String entryName = ze.getName();
        String filePath = fileName + "/" + entryName;
        File targetFile = new File(baseFolder.toString() + "/" + filePath);
        // Canonical paths resolve ".." segments, so an entry such as "../x" that points outside
        // the bundle folder is rejected. The exception is caught below, and the whole call then
        // returns null.
        if (!isInsideFolder(new File(rootBundleElementsPath), targetFile)) {
          throw new IOException("Zip entry is outside of the target folder: " + entryName);
        }
        // Creates the folders of filePath; a folder entry has nothing more to write.
        checkDirectory(baseFolder, filePath);
        if (ze.isDirectory()) {
          continue;
        }
        // If a folder could not be created, opening the stream throws here and the catch handles
        // it.
        FileOutputStream fout = new FileOutputStream(targetFile);
        byte[] buffer = new byte[4096];
        int count;
        // read returns -1 at the end of the current entry, not of the archive, so this loop copies
        // exactly one entry in chunks of up to 4096 bytes.
        while ((count = zis.read(buffer)) != -1) {
          fout.write(buffer, 0, count);
        }
        // The entry is closed before getNextEntry moves on to the next one.
        zis.closeEntry();
        fout.close();
      }
      zis.close();
    } catch (Exception e) {
      Log.e(LOG_TAG, "SaveZipFile Exception: " + e.getMessage());
      // Null tells the caller that the extraction did not complete.
      rootBundleElementsPath = null;
    }

    return rootBundleElementsPath;
  }

  /**
   * The wrapper works as an out parameter that brings back the target File from the private write
   * path. It returns null when the bitmap is null or the PNG write fails, even though the helper
   * records the file path in both cases.
   */
  @Override
  public File saveBitmapReturnFile(Bitmap bitmap, String folderPath, String file) {
    FileWrapper wrapper = new FileWrapper();
    if (saveBitmap(bitmap, folderPath, file, wrapper)) {
      return wrapper.getFile();
    } else {
      return null;
    }
  }

  /**
   * Delegates with a requested size of 0 by 0.
   */
  @Override
  public Bitmap getBitmap(String folderPath, String file) {
    return getBitmap(folderPath, file, 0, 0);
  }

  /**
   * If external storage is readable it is tried first. A missing file or a failed decode there
   * yields null, and the internal folder is then tried with the same arguments.
   */
  @Override
  public Bitmap getBitmap(final String folderPath, final String file, int requestedWidth, int requestedHeight) {
    Bitmap bitmap = null;
    if (isExternalStorageAvailable) {
      bitmap = readBitmapFromExternalFile(folderPath, file, requestedWidth, requestedHeight);
    }
    return (bitmap == null) ? (readBitmapFromInternalFile(folderPath, file, requestedWidth, requestedHeight)) : bitmap;
  }

  /**
   * A throwaway wrapper is passed, and the written File is discarded.
   */
  @Override
  public boolean saveBitmap(Bitmap bitmaptoSave, String bundleElementsPath, String file) {
    return saveBitmap(bitmaptoSave, bundleElementsPath, file, new FileWrapper());
  }

  /**
   * A null bitmap returns false without touching disk. Otherwise the writable flag alone decides
   * between the external and internal folders.
   */
  private boolean saveBitmap(Bitmap bitmaptoSave, String bundleElementsPath, String file, FileWrapper fileWrapper) {
    if (bitmaptoSave == null) {
      return false;
    }
    return isExternalStorageWritable ? (writeBitmapToExternalStorage(bitmaptoSave, bundleElementsPath, file, fileWrapper)) :
      (writeBitmapToInternalStorage(bitmaptoSave, bundleElementsPath, file, fileWrapper));
  }

  /**
   * Any exception, such as one from a null external directory, is logged and gives false. The
   * internal variant has no such catch.
   */
  private boolean writeBitmapToExternalStorage(Bitmap bitmaptoSave, String bundleElementsPath, final String file, FileWrapper fileWrapper) {
    boolean saved = false;
    try {
      File baseFolder = context.getExternalFilesDir(PATH_ROOT_IMAGES);
      Log.d(LOG_TAG, "writeBitmapToExternalStorage baseFolder: " + baseFolder + ", folderPath: " + bundleElementsPath + ", file: " + file);
      saved = writeBitmapToFolder(bitmaptoSave, baseFolder, bundleElementsPath, file, fileWrapper);
    } catch (Exception e) {
      Log.e(LOG_TAG, "Exception: " + e.getMessage());
    }

    return saved;
  }

  private boolean writeBitmapToInternalStorage(Bitmap bitmaptoSave, String bundleElementsPath, final String file, FileWrapper fileWrapper) {
    File baseFolder = context.getDir(PATH_ROOT_IMAGES, Context.MODE_PRIVATE);
    return writeBitmapToFolder(bitmaptoSave, baseFolder, bundleElementsPath, file, fileWrapper);
  }

  /**
   * Creates each path segment in turn, so "a/b" makes base/a and then base/a/b. mkdir results are
   * not checked: if a folder is missing, the FileOutputStream open throws an IOException, which is
   * caught and gives false.
   */
  private boolean writeBitmapToFolder(Bitmap bitmaptoSave, File baseFolder, String bundleElementsPath, final String file, FileWrapper fileWrapper) {

    String[] elemsArray = bundleElementsPath.split("/");
    File parentDir = baseFolder;
    for (String elem : elemsArray) {
      parentDir = new File(parentDir, elem);
      if (!parentDir.exists()) {
        parentDir.mkdir();
      }
    }

    // The file name is appended as given, so an existing file is overwritten.
    File targetFile = new File(parentDir.getAbsolutePath() + "/" + file);
    boolean success = false;
    try {
      FileOutputStream out = new FileOutputStream(targetFile);
      // PNG is lossless, so the quality value 100 has no effect. compress returns false when
      // encoding fails, and the stream is still flushed and closed.
      success = bitmaptoSave.compress(Bitmap.CompressFormat.PNG, 100, out);
      if (!success){
        Log.e(LOG_TAG, "Cannot compress " + targetFile.getAbsolutePath());
      }
      out.flush();
      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Set whether or not the write succeeded, so callers must check the returned flag before using
    // the file.
    fileWrapper.setFile(targetFile);
    Log.d(LOG_TAG, "File " + file + " in folder " + parentDir.getAbsolutePath() + " isSaved: " + success);
    return success;
  }

  /**
   * The sub path is folded into the getExternalFilesDir argument. On the internal side the sub
   * path is instead joined as a child of the images folder.
   */
  private Bitmap readBitmapFromExternalFile(final String folderPath, final String file, int requestedWidth, int requestedHeight) {
    File baseFolder = context.getExternalFilesDir(PATH_ROOT_IMAGES + "/" + folderPath);
    Log.d(LOG_TAG, "readBitmapFromExternalFile baseFolder " + baseFolder + ", folderPath: " + folderPath + ", file: " + file);
    return readBitmapFromFolder(baseFolder, file, requestedWidth, requestedHeight);
  }

  private Bitmap readBitmapFromInternalFile(final String folderPath, final String file, int requestedWidth, int requestedHeight) {
    File baseFolder = context.getDir(PATH_ROOT_IMAGES, Context.MODE_PRIVATE);
    Log.d(LOG_TAG, "readBitmapFromInternalFile baseFolder " + baseFolder + ", folderPath: " + folderPath + ", file: " + file);
    return readBitmapFromFolder(new File(baseFolder, folderPath), file, requestedWidth, requestedHeight);
  }

  /**
   * Returns null when the file does not exist or cannot be decoded. Decode errors are printed and
   * swallowed.
   */
  private Bitmap readBitmapFromFolder(File folder, final String file, int requestedWidth, int requestedHeight) {
    File targetFile = new File(folder.getAbsolutePath() + "/" + file);
    Bitmap bitmap = null;
    if (targetFile.exists()) {
      try {
        FileInputStream fis = new FileInputStream(targetFile);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. A 100x100 image takes 20000
        // bytes, which the log shows as 19 KB through integer division by 1024.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmap = BitmapFactory.decodeStream(fis, null, options);

        if (bitmap != null) {
          int bitmapByteCount = BitmapCompat.getAllocationByteCount(bitmap);
          Log.d(LOG_TAG, "Image optimization info - name: " + file + " / bitmapByteCount: " + bitmapByteCount + ", KB: " + (bitmapByteCount / 1024));
        }
        fis.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    Log.d(LOG_TAG, "File " + file + " in folder " + folder.getAbsolutePath() + " = " + bitmap);
    return bitmap;
  }

  private static boolean isInsideFolder(File folder, File target) throws IOException {
    String folderPath = folder.getCanonicalPath();
    String targetPath = target.getCanonicalPath();
    // The added separator stops a sibling such as "bundle1x" from matching the root "bundle1". A
    // target equal to the root itself also fails this test.
    return targetPath.startsWith(folderPath + File.separator);
  }

  /**
   * Walks entryName part by part, creating missing folders. The last part is the file name, unless
   * entryName ends with "/" and so names a folder. Returns false only if a mkdir fails.
   */
  private boolean checkDirectory(File rootFolder, String entryName) {
    File baseFolder = rootFolder;
    String[] bundleParts = entryName.split("/");
    // "a/b/c.png" splits into [a, b, c.png], giving 2 folders. "a/b/" also splits into [a, b],
    // because split drops trailing empty strings, and the trailing slash keeps the count at 2.
    int folderCount = entryName.endsWith("/") ? bundleParts.length : bundleParts.length - 1;
    for (int i = 0; i < folderCount; i++) {
      String folderName = bundleParts[i];
      File parentDir = new File(baseFolder, folderName);
      if (!parentDir.exists()) {
        Boolean isCreated = parentDir.mkdir();
        if (!isCreated)
          return isCreated;
      }
      // Steps into the folder just ensured, so the next part is created inside it.
      baseFolder = new File(baseFolder.toString() + "/" + folderName);
    }
    return true;
  }
  
  /**
   * Picks the base folder for directoryName the same way as the image writes, then appends
   * textToAppend plus "\n". Returns false if any IOException occurs.
   */
  @Override
  public boolean addLine(String directoryName, String fileName, String textToAppend) {
    File baseFolder = isExternalStorageWritable ? context.getExternalFilesDir(directoryName) : context.getDir(directoryName, Context.MODE_PRIVATE);
    File file = new File(baseFolder.getAbsolutePath() + "/" + fileName);
    try
    {
      // Does nothing when the file already exists, so earlier lines are kept.
      file.createNewFile();
      BufferedWriter writer = new BufferedWriter(new FileWriter(file, true)); // true = append

      writer.write(textToAppend + "\n");
      writer.flush();
      writer.close();
      return true;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * A missing or unreadable file gives "", the same result as an empty file. An error partway
   * through returns the lines read up to that point.
   */
  @Override
  public String readFile(String directoryName, String fileName) {
    File baseFolder = isExternalStorageWritable ? context.getExternalFilesDir(directoryName) : context.getDir(directoryName, Context.MODE_PRIVATE);
    File file = new File(baseFolder.getAbsolutePath() + "/" + fileName);
    String result = "";
    try
    {
      BufferedReader reader = new BufferedReader(new FileReader(file));
      String line;
      while ((line = reader.readLine()) != null) {
        // Every line, including the last, gets a trailing "\n", so a one-line file "x" comes back
        // as "x\n".
        result += line + "\n";
      }
      reader.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Mutable holder that lets the private write path hand the written File back to
   * saveBitmapReturnFile.
   */
  private class FileWrapper {
    private File file;
    public FileWrapper(){
    }
    public File getFile() {
      return file;
    }
    public void setFile(File file) {
      this.file = file;
    }
  }
}
