/*
 * Pairs an action that reruns an operation with the Context it belongs to.
 */
package com.jalmevel.android.common.http;

import android.content.Context;

public interface RetryOperation {
    void retry();
    Context getContext();
}
