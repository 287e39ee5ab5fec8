/*
 * Stand-in for FMOD's Java side; there is no sound here. It keeps the application context between
 * init and close, as FMOD does for its native audio.
 */
package org.fmod;

import android.content.Context;

public class FMOD {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void close() {
        sContext = null;
    }
}
