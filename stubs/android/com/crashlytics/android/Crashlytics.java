// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics SDK): what it is given goes
// to android.util.Log instead of a crash-report server.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Exception logged", throwable);
    }
}
