package io.presage.helper;

import android.Manifest;

/**
 * The permissions the library uses, each under the number that an ad page passes to
 * checkPermission.
 */
public class Permissions {

    public static final int INTERNET = 0;
    public static final int ACCESS_NETWORK_STATE = 1;

    /**
     * Indexed by the constants above, so each new constant must equal its place in this array.
     */
    private static final String[] NAMES = {Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE};

    /**
     * Null for a number that names no permission.
     */
    public static String getName(int permission) {
        // Both -1 and 99 give null, which checkPermission's tests rely on.
        return permission >= 0 && permission < NAMES.length ? NAMES[permission] : null;
    }
}
