/*
 * Runs an HttpConnection on the worker thread and also converts its text response there through
 * resolveResultOnWorker, which keeps heavy parsing off the UI thread. A failure from either step
 * is kept in throwableFromExecution. onPostExecute then sends it to the fail listener by exception
 * type, or hands the converted result to the success listener. Both listeners are held only
 * through weak references, so a caller that drops its own reference loses the callback without any
 * error.
 */
package com.jalmevel.android.common.http;

import android.os.AsyncTask;

import com.jalmevel.android.common.exception.JalmevelException;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * @param <T> result type resolved from the server response on the worker thread
 */
public abstract class HttpResolveOnWorkerAsyncTask<T> extends AsyncTask<Void, Void, T> {
    private static final String LOG_TAG = HttpResolveOnWorkerAsyncTask.class.getSimpleName();
    private WeakReference<HttpAsyncTaskFailListener> failListenerReference;
    private WeakReference<HttpAsyncTaskSuccessListener<T>> successListenerReference;

    protected HttpConnection connection;

    /**
     * Set on the worker thread and read in onPostExecute; a non-null value means the result is
     * ignored.
     */
    private Throwable throwableFromExecution;

    public HttpResolveOnWorkerAsyncTask(HttpAsyncTaskSuccessListener<T> successListener, HttpAsyncTaskFailListener failListener, HttpConnection connection) {
        this.failListenerReference = new WeakReference<>(failListener);
        this.successListenerReference = new WeakReference<>(successListener);
        this.connection = connection;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Executes in background thread
     */
    @Override
    protected T doInBackground(final Void... params) {
        String strResult = null;
        T result = null;
        try {
            strResult = connection.connect();
        } catch (Throwable e) {
            throwableFromExecution = e;
        }

        // Conversion is skipped after a failed connect, so subclasses see no response from a
        // failed request; a connect that returns null still reaches resolveResultOnWorker with
        // null.
        if (throwableFromExecution == null) {
            try {
                result = resolveResultOnWorker(strResult);
            } catch (Exception e) {
                throwableFromExecution = e;
            }
        }

        return result;

    }


    /**
     * Runs on the worker thread; any exception it throws is routed to the fail listener instead of
     * escaping the task.
     */
    protected abstract T resolveResultOnWorker(String strResult) throws Exception;

    // this code runs on the UI thread
    @Override
    protected void onPostExecute(T result) {
        if (throwableFromExecution != null) {
            onError();
            return;
        }

        HttpAsyncTaskSuccessListener<T> successListener = successListenerReference.get();

        if (successListener != null) {
            successListener.onSuccess(result);
        }
    }


    private void onError() {
        this.cancel(true);
        final HttpAsyncTaskFailListener failListener = failListenerReference.get();
        if (failListener == null) {
            return;
        }

        // JalmevelException is checked first so it is reported with the URL. IOException comes next,
        // and everything else, including Errors from connect, goes to onUnknownException.
        if (throwableFromExecution instanceof JalmevelException) {
            failListener.onJalmevelException((JalmevelException) throwableFromExecution, connection.getUrl());
            return;
        }

        if (throwableFromExecution instanceof IOException) {
            failListener.onNoConnection((IOException) throwableFromExecution);
            return;
        }

        failListener.onUnknownException(throwableFromExecution);
    }


}
