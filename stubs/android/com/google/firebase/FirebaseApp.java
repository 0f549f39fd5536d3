// Stand-in for com.google.firebase.FirebaseApp (Firebase core SDK): keeps the application context
// that the other Firebase stand-ins work with.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Sets up the default app on the given context's application. In one process that is always
     * the same application; a new one (a new test run) replaces the old.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.applicationContext != applicationContext) {
            // No options are read, while the library takes them from resources and returns null
            // when they are missing.
            instance = new FirebaseApp(applicationContext);
        }
        return instance;
    }

    /**
     * Throws IllegalStateException before initializeApp, as the real SDK does.
     */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Call FirebaseApp.initializeApp(Context) first.");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
