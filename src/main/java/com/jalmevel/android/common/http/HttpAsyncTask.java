/*
 * Runs an HttpConnection's text request on the AsyncTask worker thread and returns the response
 * string. On failure it returns null and stores the Throwable, Errors included, in the inherited
 * throwableFromExecution field instead of letting it escape.
 */
package com.jalmevel.android.common.http;

public abstract class HttpAsyncTask extends BaseHttpAsyncTask<String> {


    public HttpAsyncTask(HttpAsyncTaskFailListener failListener, HttpConnection connection) {
        super(failListener, connection);
    }

    @Override
    protected String doInBackground(final Void... params) {
        String strResult = null;
        try {
            strResult = connection.connect();
        } catch (Throwable e) {
            throwableFromExecution = e;
        }

        return strResult;

    }

}
