// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase Instance ID SDK): the
// service its host starts when the push token changes; subclasses handle onTokenRefresh.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Starting this service never calls onTokenRefresh, unlike the library.
 */
public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the token changed; the new one is read from FirebaseInstanceId.getToken().
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
