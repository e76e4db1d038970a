/*
 * Thin wrappers over android.util.Log that pass the tag and message through and return Log's
 * result. Only debug is filtered, by the fixed STAGE constant.
 */
package io.presage.logging;

import android.util.Log;

public class PresageLog {

    private static final String STAGE = "prod";

    // Debug output is only written in dev and staging builds.
    public static int debug(String TAG, String ln) {
        // STAGE is "prod", so neither test matches. debug writes nothing and returns 0, while
        // info, warn and error always log.
        int i = 0;
        if ("dev".equals(STAGE)
                || "staging".equals(STAGE)) {
            i = Log.d(TAG, ln);
        } else if ("prod".equals(STAGE)) { }

        return i;
    }

    public static int info(String TAG, String ln) {
        return Log.i(TAG, ln);
    }

    public static int warn(String TAG, String ln) {
        return Log.w(TAG, ln);
    }

    public static int warn(String TAG, String ln, Throwable e) {
        return Log.w(TAG, ln, e);
    }

    public static int error(String TAG, String ln) {
        return Log.e(TAG, ln);
    }

    public static int error(String TAG, String ln, Throwable e) {
        return Log.e(TAG, ln, e);
    }

}
