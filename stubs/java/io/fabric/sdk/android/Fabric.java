// Stand-in for Fabric's Fabric (not served for the JVM): starts kits, writing to android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Starts the given kits; each start is written to the log.
 */
public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "Iniciado " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
