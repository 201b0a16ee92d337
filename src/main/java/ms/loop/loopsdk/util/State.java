/*
 * Reads and writes string values in one private SharedPreferences file of the application context;
 * LoopSDK.applicationContext must be set before any call.
 */
package ms.loop.loopsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import ms.loop.loopsdk.core.LoopSDK;

/**
 * Values of the SDK kept in SharedPreferences, so they survive a restart.
 */
public class State {
    private static final String PREFERENCES_NAME = "ms.loop.loopsdk.state";

    public static String getString(String key) {
        // Returns null when the key was never set or was removed.
        return getPreferences().getString(key, null);
    }

    public static void set(String key, String value) {
        // apply changes the in-memory value at once and writes to disk in the background; a null
        // value removes the key.
        getPreferences().edit().putString(key, value).apply();
    }

    private static SharedPreferences getPreferences() {
        return LoopSDK.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
