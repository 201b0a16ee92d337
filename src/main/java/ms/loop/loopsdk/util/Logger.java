/*
 * Routes each message to the android.util.Log call whose threshold its level reaches, so 45 logs
 * as an error and 15 as debug, and prefixes every tag with LoopSDK.
 */
package ms.loop.loopsdk.util;

import android.util.Log;

/**
 * Logs SDK messages to android.util.Log. Levels: 10 debug, 20 info, 30 warning, 40 error.
 */
public class Logger {
    private static final String TAG_PREFIX = "LoopSDK.";

    public static void log(String tag, int level, String message) {
        String loggedTag = TAG_PREFIX + tag;
        if (level >= 40) {
            Log.e(loggedTag, message);
        } else if (level >= 30) {
            Log.w(loggedTag, message);
        } else if (level >= 20) {
            Log.i(loggedTag, message);
        } else {
            Log.d(loggedTag, message);
        }
    }
}
