// Stand-in for Firebase's FirebaseMessagingService (not served for the JVM): push message service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service started with the com.google.firebase.MESSAGING_EVENT action; no messages arrive here.
 */
public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
