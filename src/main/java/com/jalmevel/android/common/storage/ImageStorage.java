/*
 * Contract for saving bitmaps into folder paths and reading them back, optionally with a requested
 * width and height.
 */
package com.jalmevel.android.common.storage;

import android.graphics.Bitmap;

import java.io.File;

public interface ImageStorage {

  Bitmap getBitmap(String folder, String imageName);

  Bitmap getBitmap(String folder, String imageName, int requestedWidth, int requestedHeight);

  boolean saveBitmap(Bitmap bitmap, String folderPath, String imageName);

  File saveBitmapReturnFile(Bitmap bitmap, String folderPath, String fileName);

}
