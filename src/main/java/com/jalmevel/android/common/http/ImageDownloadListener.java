/*
 * Receives each successfully decoded image with the encoded URL it came from and the caller's tag.
 */
package com.jalmevel.android.common.http;

import android.graphics.Bitmap;

import java.net.URL;

public interface ImageDownloadListener {
    void onImageDownloaded(Bitmap bitmap, URL url, String tag);
}
