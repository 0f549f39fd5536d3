/*
 * Receives a task's result once its request has finished without any recorded error.
 */
package com.jalmevel.android.common.http;

public interface HttpAsyncTaskSuccessListener<Result> {

    void onSuccess(Result result);

}
