/*
 * Base for the AsyncTasks that run an HttpConnection off the main thread. doInBackground,
 * implemented by subclasses, can record a failure in throwableFromExecution; onPostExecute then
 * either hands the result to resolveResult or routes the failure to a fail listener by exception
 * type. The fail listener is normally held weakly, so once it is collected errors are dropped.
 * setStrongReferencedFailListener installs one that stays alive and takes precedence.
 */
package com.jalmevel.android.common.http;

import android.os.AsyncTask;
import android.util.Log;

import com.jalmevel.android.common.exception.JalmevelException;

import java.io.IOException;
import java.lang.ref.WeakReference;

abstract class BaseHttpAsyncTask<T> extends AsyncTask<Void, Void, T> {

    private static final String LOG_TAG = BaseHttpAsyncTask.class.getSimpleName();

    protected HttpConnection connection;
    protected WeakReference<HttpAsyncTaskFailListener> failListenerReference;
    /**
     * When set, used instead of the weak reference and kept for the task's lifetime.
     */
    private HttpAsyncTaskFailListener strongReferencedFailListener;
    protected Throwable throwableFromExecution;

    public BaseHttpAsyncTask(HttpAsyncTaskFailListener failListener, HttpConnection connection) {
        this.failListenerReference = new WeakReference<HttpAsyncTaskFailListener>(failListener);
        this.connection = connection;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected abstract T doInBackground(Void... params);

    @Override
    protected void onPostExecute(T result) {
        HttpAsyncTaskFailListener failListener;

        // resolveResult is skipped when the background work already failed; an exception it throws
        // becomes the failure, so parsing errors take the same route as network errors.
        if (throwableFromExecution == null) {
            try {
                resolveResult(result);
            } catch (Exception e) {
                throwableFromExecution = e;
            }
        }
        failListener = failListenerReference.get();

        // Errors are reported only if some listener still exists; otherwise they are dropped
        // silently.
        if (throwableFromExecution != null && (failListener != null || strongReferencedFailListener != null)) {
            onError();
        }
    }

    private void onError() {
        cancel(true);

        // A JalmevelException carries the server's error body. IOException means no connection.
        // Anything else, such as a JSONException, goes to onUnknownException.
        if (throwableFromExecution instanceof JalmevelException) {
            JalmevelException exception = (JalmevelException) throwableFromExecution;

            // In each branch the strong listener wins over the weak one.
            if (strongReferencedFailListener != null) {
                strongReferencedFailListener.onJalmevelException(exception, connection.getUrl());
            } else {
                HttpAsyncTaskFailListener failListener = failListenerReference.get();
                if (failListener != null) {
                    failListener.onJalmevelException(exception, connection.getUrl());
                }
            }
        } else if (throwableFromExecution instanceof IOException) {
            if (strongReferencedFailListener != null) {
                strongReferencedFailListener.onNoConnection((IOException) throwableFromExecution);
            } else {
				HttpAsyncTaskFailListener failListener = failListenerReference.get();
                Log.e(LOG_TAG, "IOException.", throwableFromExecution);
                if (failListener != null) {
                    failListener.onNoConnection((IOException) throwableFromExecution);
                }
            }
        } else {
            if (strongReferencedFailListener != null) {
                strongReferencedFailListener.onUnknownException(throwableFromExecution);
            } else {
                HttpAsyncTaskFailListener failListener = failListenerReference.get();
                if (failListener != null) {
                    failListener.onUnknownException(throwableFromExecution);
                }
            }
        }
    }

    /**
     * Runs on the main thread from onPostExecute; any exception it throws goes to the fail
     * listener instead of propagating.
     */
    protected abstract void resolveResult(T result) throws Exception;

    public void setStrongReferencedFailListener(HttpAsyncTaskFailListener strongReferencedFailListener) {
        this.strongReferencedFailListener = strongReferencedFailListener;
    }

}
