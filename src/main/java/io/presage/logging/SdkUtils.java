/*
 * Small helpers for request data: a comma join, the default time zone id, and a random user id
 * kept in preferences across launches. A further helper checks the app's package against
 * SdkSession's excluded set.
 */
package io.presage.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import io.presage.net.SdkSession;

import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class SdkUtils {

    public static String join(String[] values) {
        // Joins with a bare comma and no spaces, so a, b gives "a,b".
        return TextUtils.join(",", values);
    }

    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * A random id made on first use and kept in the app's "presage" preferences.
     */
    public static String getFallbackUserId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("presage", Context.MODE_PRIVATE);
        String id = sp.getString("fallback_user_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so later calls find the stored id.
            sp.edit().putString("fallback_user_id", id).commit();
        }
        return id;
    }

    /**
     * True for an app among the session's excluded packages.
     */
    public static boolean isSuppressed(Context context) {
        Set<String> excludedPackages = SdkSession.getInstance().getExcludedPackages();
        // A session without an excluded set suppresses nothing.
        return excludedPackages != null && excludedPackages.contains(context.getPackageName());
    }
}
