package io.presage.helper;

import android.content.Context;
import android.content.pm.PackageManager;

import io.presage.logging.PresageServiceHelper;

/**
 * What identifies this app to the ad server.
 */
public class DeviceIdentifier {

    private String apiKey;

    /**
     * Reads the package's "presage_key" meta-data.
     */
    public void load(Context context, String packageName) {
        Object key = PresageServiceHelper.getMetaData(context, packageName).get("presage_key");
        // Meta-data can come back as a number or another type, so toString gives the text of the
        // key.
        apiKey = key == null ? null : key.toString();
    }

    /**
     * Null when the package has no key.
     */
    public String getApiKey() {
        return apiKey;
    }

    public static boolean hasPermission(Context context, int permission) {
        // A number outside the Permissions table names no permission and counts as not granted.
        String name = Permissions.getName(permission);
        return name != null
                && context.checkCallingOrSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
    }
}
