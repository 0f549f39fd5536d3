/*
 * Downloads images one at a time through a static first-in, first-out queue, decodes each into a
 * Bitmap, optionally saves it to file storage with its cache info, then notifies a listener. start
 * encodes the URL and skips it if a task for the same encoded URL is already waiting; otherwise it
 * queues a new task and calls startNewTask. startNewTask executes the head of the queue only when
 * no download is running. onPostExecute calls onTaskCompleted first, clearing the flag and
 * starting the next task, so a failed download still advances the queue. The static map, queue and
 * flag are shared by every caller.
 */
package com.jalmevel.android.common.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.graphics.BitmapCompat;
import android.util.Log;

import com.jalmevel.android.common.model.CachedImageInfo;
import com.jalmevel.android.common.model.ImageSaveType;
import com.jalmevel.android.common.storage.CommonStorageFactory;
import com.jalmevel.android.common.storage.ImageStorage;
import com.jalmevel.android.common.util.Is;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class ImageDownloadAsyncTask extends AsyncTask<Void, Void, Bitmap>{
    private static final String LOG_TAG = ImageDownloadAsyncTask.class.getSimpleName();
    private WeakReference<ImageDownloadListener> listenerWeakReference;
    private URL url;
    private ImageStorage imageFileStorage;
    private String storageFolder;
    private String localFileName;
    private String tag;
    private CommonStorageFactory storageFactory;
    private CachedImageInfo cachedImageInfo;
    private ImageSaveType imageSaveType;

    /**
     * Holds tasks that are queued but not started; an entry is removed as soon as its task
     * executes, so a URL can be queued again while its earlier download is still running.
     */
    private static HashMap<String, ImageDownloadAsyncTask> encodedUrlDownloadTaskPairs = new HashMap<>();
    /**
     * Order in which waiting URLs run; each key also has an entry in encodedUrlDownloadTaskPairs
     * until its task starts.
     */
    private static Queue<String> encodedUrlsToProcess = new LinkedList<>();
    /**
     * True from the moment a task executes until its onPostExecute runs, which keeps downloads
     * serial.
     */
    private static boolean isDownloading = false;

    public static void start(Context context, ImageDownloadListener imageDownloadListener, URL baseUrl, String resourcePath, ImageStorage imageFileStorage,
                             String storageFolder, String localFileName, String tag, CachedImageInfo cachedImageInfo, CommonStorageFactory
                                     storageFactory) throws MalformedURLException {
        // Defaults the save type to UNIQUE_SERVER_ID, which files cache info under the
        // cached-images storage.
        start(context, imageDownloadListener, baseUrl, resourcePath, imageFileStorage, storageFolder, localFileName, tag, cachedImageInfo, ImageSaveType
                .UNIQUE_SERVER_ID, storageFactory);
    }
    public static void start(Context context, ImageDownloadListener imageDownloadListener, URL baseUrl, String resourcePath, ImageStorage imageFileStorage,
                             String storageFolder, String localFileName, String tag, CachedImageInfo cachedImageInfo, ImageSaveType imageSaveType,
                             CommonStorageFactory storageFactory) throws MalformedURLException {
        // UrlEncoder combines the base URL and resource path; the external form of the result is
        // the key used to detect duplicates.
        URL encodedURL = UrlEncoder.encode(baseUrl, resourcePath);

        Log.d(LOG_TAG, "Starts downloading Image: " + encodedURL);


        String encodedUrl = encodedURL.toExternalForm();
        ImageDownloadAsyncTask task = encodedUrlDownloadTaskPairs.get(encodedUrl);

        // downloads already queued for the same URL are not started twice
        if (task == null) {
            // When a download for this URL is already waiting, this call's listener, tag and
            // storage arguments are dropped and only the first caller's are used.
            task = new ImageDownloadAsyncTask(context.getApplicationContext(), imageDownloadListener, encodedURL, imageFileStorage, storageFolder, localFileName, tag,
                    cachedImageInfo, imageSaveType, storageFactory);
            encodedUrlDownloadTaskPairs.put(encodedUrl, task);
            encodedUrlsToProcess.add(encodedUrl);
            startNewTask();
        }
    }

    private static void onTaskCompleted(URL imageURL) {
        Log.d(LOG_TAG, "Image downloaded: " + imageURL.toExternalForm());
        isDownloading = false;
        startNewTask();
    }

    private static void startNewTask() {
        // Returns when a download is running or nothing is waiting; for example, three quick
        // starts queue three URLs, the first executes and the other two wait for onTaskCompleted.
        if (isDownloading || encodedUrlsToProcess.size() <= 0) {
            return;
        }

        String key = encodedUrlsToProcess.poll();

        Log.d(LOG_TAG, "Starting new image download: " + key);


        encodedUrlDownloadTaskPairs.get(key).execute();
        encodedUrlDownloadTaskPairs.remove(key);

        isDownloading = true;
    }

    private ImageDownloadAsyncTask() {
    }

    /**
     * @param imageDownloadListener allowed to be null
     * @param tag                   allowed to be null
     */
    private ImageDownloadAsyncTask(Context context, ImageDownloadListener imageDownloadListener, URL imageURL, ImageStorage imageFileStorage,
                                   String storageFolder, String localFileName, String tag, CachedImageInfo cachedImageInfo, ImageSaveType
                                           imageSaveType, CommonStorageFactory storageFactory) throws MalformedURLException {

        this.listenerWeakReference = new WeakReference<>(imageDownloadListener);
        this.url = imageURL;

        this.imageFileStorage = imageFileStorage;
        this.storageFolder = storageFolder;
        this.localFileName = localFileName;
        this.tag = tag;
        this.cachedImageInfo = cachedImageInfo;
        this.imageSaveType = imageSaveType;
        this.storageFactory = storageFactory;
    }

    @Override
    protected Bitmap doInBackground(final Void... params) {
        Bitmap image = null;
        try {
            URLConnection urlConnection = url.openConnection();

            urlConnection.setConnectTimeout(HttpConnectorFactoryImpl.TIMEOUT_MILLISECONDS_ESTABLISH_CONNECTION);
            urlConnection.setReadTimeout(HttpConnectorFactoryImpl.TIMEOUT_MILLISECONDS_WAIT_FOR_RESPONSE);


            InputStream inputStream = urlConnection.getInputStream();

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel and no alpha, so a 100 by 100 image takes 20000
            // bytes, logged below as 19 KB after integer division.
            bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;

            // decodeStream returns null for data it cannot decode, which gives a null result
            // without any exception.
            image = BitmapFactory.decodeStream(inputStream, null, bmOptions);


            if (image != null) {
                int bitmapByteCount = BitmapCompat.getAllocationByteCount(image);
                Log.d(LOG_TAG, "Image optimization info: " + url.toExternalForm() + " / bitmapByteCount: " + bitmapByteCount + ", KB: " + bitmapByteCount / 1024);
            }

            inputStream.close();
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "File not found: " + url.toExternalForm());
            e.printStackTrace();

        } catch (IOException e) {
            image = null;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Runs before the null check so the next queued download starts even when this one failed.
        onTaskCompleted(url);

        if (bitmap == null) {
            return;
        }

        // Saving needs the storage, a non-empty folder and the factory; without them the bitmap
        // still goes to the listener.
        if (imageFileStorage != null && storageFolder != null && !storageFolder.isEmpty() && storageFactory != null) {
            boolean saved = imageFileStorage.saveBitmap(bitmap, storageFolder, localFileName);

            // Cache info is recorded only after a successful save, so stored entries refer to
            // files that were written.
            if (saved && cachedImageInfo != null) {
                switch (imageSaveType) {
                    case UNIQUE_SERVER_ID:
                        storageFactory.getCachedImagesInfoStorage().add(cachedImageInfo);
                        break;

                    // Any save type other than UNIQUE_SERVER_ID goes to thumbnail info storage,
                    // keyed by that type.
                    default:
                        storageFactory.getCachedThumbnailsInfoStorage().add(imageSaveType, cachedImageInfo);
                        break;
                }
            }
        }

        ImageDownloadListener listener = listenerWeakReference.get();
        // The listener is called only while it is still reachable and when Is.empty reports a tag;
        // otherwise the download only saves the image.
        if (listener != null && !Is.empty(tag)) {
            listener.onImageDownloaded(bitmap, url, tag);
        }
    }
}
