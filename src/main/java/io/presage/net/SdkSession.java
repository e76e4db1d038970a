/*
 * A process-wide singleton that holds the ApiClient, the device identifier, the user id, and the
 * host and package sets. init builds the client and sets the Api-Key header right away. The user
 * id is then resolved on a new thread: the advertising id, or SdkUtils' fallback id if that lookup
 * throws. That thread sets the User header, marks the session initialized and calls the callback.
 * isInitialized and getApiKey therefore reflect the background step only after it has finished.
 */
package io.presage.net;

import android.content.Context;

import io.presage.helper.DeviceIdentifier;
import io.presage.logging.AdvertisingIdProvider;
import io.presage.logging.SdkUtils;

import java.util.Set;

public class SdkSession {

    private static SdkSession instance = null;
    private SdkSession() {}

    private String apiKey;
    private ApiClient apiClient;
    private boolean initialized = false;
    private DeviceIdentifier deviceIdentifier;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized SdkSession getInstance() {
        if (instance == null) instance = new SdkSession();
        return instance;
    }
    public void init(final Context context, final InitCallback callback) {
        // The flag is set only when the background thread ends. A call made while that thread is
        // still running passes this check.
        if (initialized) return;
        apiClient = new ApiClient(context);
        deviceIdentifier = new DeviceIdentifier();
        deviceIdentifier.load(context, context.getPackageName());
        // The Api-Key header is set before the thread starts, so requests sent before onReady
        // already carry it.
        apiClient.setApiKeyHeader(new String[] {deviceIdentifier.getApiKey()});
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdProvider.AdvertisingInfo advertisingInfo = AdvertisingIdProvider.getAdvertisingInfo(context);
                    // Despite its name, this field holds the advertising id, and it becomes the
                    // User header.
                    apiKey = advertisingInfo.getId();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure of the advertising lookup falls back to an id from SdkUtils, so
                    // a user id is still set.
                    apiKey = SdkUtils.getFallbackUserId(context);
                }
                apiClient.setUserHeader(apiKey);
                initialized = true;
                // onReady runs on the background thread, not on the thread that called init.
                if (callback != null) callback.onReady();
            }
        }).start();
    }


    public interface InitCallback {
        void onReady();
    }
    public ApiClient getApiClient() {
        return apiClient;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }


    private Set<String> allowedHosts;
    private Set<String> blockedHosts;
    private Set<String> excludedPackages;

    /**
     * Stores the given set itself; the host and package setters below work the same way.
     */
    public void setAllowedHosts(Set<String> allowedHosts) {
        this.allowedHosts = allowedHosts;
    }

    public Set<String> getAllowedHosts() {
        return allowedHosts;
    }

    public void setBlockedHosts(Set<String> blockedHosts) {
        this.blockedHosts = blockedHosts;
    }

    public Set<String> getBlockedHosts() {
        return blockedHosts;
    }

    public Set<String> getExcludedPackages() {
        return excludedPackages;
    }

    public void setExcludedPackages(Set<String> excludedPackages) {
        this.excludedPackages = excludedPackages;
    }
}
