package io.presage.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Answers the other host apps on the device what this app's library is and how it is configured,
 * and stores what they push. Each value is kept under its key in preferences named after the
 * provider's authority.
 */
public class PresageProvider extends ContentProvider {

    /**
     * Each constant names a URI path. key is its preferences key, and it is null for types that
     * are answered without storage.
     */
    public enum UriType {
        DATA_OPTION("data_optin"), SDK_BUILD(null), SDK_VERSION(null), AAID("aaid"),
        ADS_TIMEOUT("ads_timeout"), PROFIG_JSON("raw_string"), ADS_OPTIN("ads_optin"),
        LAUNCH_OPTIN("launch_optin"), PROFIG(null);

        private final String key;

        UriType(String key) {
            this.key = key;
        }
    }

    /**
     * The stored config, which a delete of PROFIG removes.
     */
    private static final UriType[] CONFIG = {UriType.DATA_OPTION, UriType.ADS_TIMEOUT,
            UriType.PROFIG_JSON, UriType.ADS_OPTIN, UriType.LAUNCH_OPTIN};

    public static Uri buildUri(UriType type, String authority) {
        // The path is the constant's name, which query and delete read back with valueOf.
        return new Uri.Builder().scheme("content").authority(authority).appendPath(type.name()).build();
    }

    private SharedPreferences store(Uri uri) {
        // There is one preferences file per authority, so two authorities never share values.
        return getContext().getSharedPreferences("presage_provider_" + uri.getAuthority(),
                Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // A last path segment that names no UriType makes valueOf throw IllegalArgumentException.
        UriType type = UriType.valueOf(uri.getLastPathSegment());
        MatrixCursor cursor;
        if (type == UriType.SDK_BUILD) {
            cursor = new MatrixCursor(new String[] {"sdkbuild"});
            // The build and version are fixed values and are never read from storage.
            cursor.addRow(new Object[] {36});
        } else if (type == UriType.SDK_VERSION) {
            cursor = new MatrixCursor(new String[] {"sdkversion"});
            cursor.addRow(new Object[] {"2.0.1"});
        } else {
            // A data opt-in that was never pushed counts as 0.
            cursor = new MatrixCursor(new String[] {"v"});
            cursor.addRow(new Object[] {store(uri).getString(type.key,
                    type == UriType.DATA_OPTION ? "0" : null)});
        }
        return cursor;
    }

    /**
     * Stores values' "v" under values' "k", booleans as 1 or 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Object value = values.get("v");
        // Booleans become 1 or 0, so a pushed data opt-in reads back in the same form as its "0"
        // default.
        if (value instanceof Boolean) {
            value = (Boolean) value ? 1 : 0;
        }
        // The key comes from the caller's "k", not from the URI path, so any URI of this authority
        // can set any key. A null value removes the key.
        store(uri).edit().putString(values.getAsString("k"), value == null ? null : value.toString())
                .commit();
        // Always reports one row changed.
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only PROFIG deletes anything; every other type reports 0 rows.
        if (UriType.valueOf(uri.getLastPathSegment()) != UriType.PROFIG) {
            return 0;
        }
        SharedPreferences.Editor editor = store(uri).edit();
        for (UriType type : CONFIG) {
            editor.remove(type.key);
        }
        editor.commit();
        // Reports 5, the number of config keys, even when none of them was stored.
        return CONFIG.length;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
