// Stand-in for Crashlytics (not served for the JVM): crash reports go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Crash reporting kit; each log line and caught exception goes to the log.
 */
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Excepcion registrada", throwable);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }
}
