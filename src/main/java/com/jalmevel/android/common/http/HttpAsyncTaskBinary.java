/*
 * Binary counterpart of HttpAsyncTask that calls connectBinary on the worker thread and returns
 * the raw bytes. On failure it returns null and keeps the Throwable in the inherited
 * throwableFromExecution field.
 */
package com.jalmevel.android.common.http;

abstract class HttpAsyncTaskBinary extends BaseHttpAsyncTask<byte[]> {


    public HttpAsyncTaskBinary(HttpAsyncTaskFailListener failListener, HttpConnection connection) {
        super(failListener, connection);
    }

    @Override
    protected byte[] doInBackground(final Void... params) {
        byte[] resultByte = null;
        try {
            resultByte = connection.connectBinary();
        } catch (Throwable e) {
            throwableFromExecution = e;
        }

        return resultByte;

    }

}
