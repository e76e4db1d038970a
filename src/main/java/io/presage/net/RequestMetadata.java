/*
 * Builds the metadata that goes with requests. One part is a JSON object with connectivity, a UTC
 * timestamp, the ISO3 country code, a build number, the app's key from the manifest in a
 * one-element array, and a version string. The other part is a header set with User, taken from
 * the SdkSession singleton, and the device User-Agent. Lookup failures fall back to default values
 * instead of throwing.
 */
package io.presage.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import okhttp3.Headers;

import io.presage.helper.NetworkUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestMetadata {
    public Context context;

    public RequestMetadata(Context context) {
        this.context = context;
    }

    /**
     * Connectivity follows the same rules as ApiClient: "NONE" if the lookup throws, "UNKNOWN"
     * with no network info, just the type name on Wi-Fi, otherwise "type - subtype".
     */
    public JSONObject buildInfoJson() {

        JSONObject jsonObject = new JSONObject();
        String connectivity = "NONE";
        try {

            NetworkInfo networkInfos = NetworkUtils.getNetworkInfo(context);
            if (networkInfos == null) {
                connectivity = "UNKNOWN";
            } else {
                if (NetworkUtils.isWifi(context)) {
                    connectivity = networkInfos.getTypeName();
                } else {
                    connectivity = networkInfos.getTypeName() + " - " + networkInfos.getSubtypeName();
                }
            }
        } catch (Exception e) {
        }


        // All puts share one try, so a JSONException stops the remaining keys from being added,
        // and the object is returned partly filled.
        try {
            jsonObject.put("connectivity", connectivity);

            jsonObject.put("at", currentTimestamp());
            jsonObject.put("country", getCountryCode(context));
            jsonObject.put("build", 36);

            List<String> publishers = new ArrayList<>();
            // The value can be null when the manifest has no usable key.
            publishers.add(getApiKey(context));
            jsonObject.put("apps_publishers", new JSONArray(publishers));
            jsonObject.put("version", "2.0.1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public Headers buildHeaders() {

        Headers.Builder headersBuilder = new Headers.Builder();
        // Reads the user id that SdkSession.init stores. Before that background step finishes it
        // is null, and no User header is added.
        if (SdkSession.getInstance().getApiKey() != null && !SdkSession.getInstance().getApiKey().isEmpty()) {
            headersBuilder.add("User", SdkSession.getInstance().getApiKey());
        }

        String userAgent = System.getProperty("http.agent");
        if (userAgent != null && !userAgent.isEmpty()) {
            headersBuilder.add("User-Agent", userAgent);
        }


        return headersBuilder.build();
    }

    /**
     * Formats the current time in UTC as year-month-day, "T", hours:minutes:seconds and a literal
     * "Z". A new formatter is made each call because SimpleDateFormat is not thread-safe.
     */
    private String currentTimestamp() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(tz);
        return df.format(new Date());
    }

    /**
     * Returns the three-letter country of the current locale. It falls back to "ZZZ" when the
     * lookup throws, for example for a locale with no three-letter code.
     */
    private String getCountryCode(Context context) {
        String countryCode = "ZZZ";

        try {
            countryCode = context.getResources().getConfiguration().locale.getISO3Country();
        } catch (Exception ignored) {
        }
        return countryCode;
    }

    /**
     * Reads "presage_key" from the application's manifest meta-data. A missing meta-data bundle or
     * a missing key causes a NullPointerException, which is caught, and the method returns null.
     */
    private String getApiKey(Context context) {
        String key = null;
        try {
            Bundle bundle = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .applicationInfo.metaData;
            key = bundle.get("presage_key").toString();
        } catch (Exception ignored) {
        }
        return key;

    }

}
