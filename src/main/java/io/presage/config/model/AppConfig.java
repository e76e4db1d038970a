package io.presage.config.model;

import java.util.List;

/**
 * The config of one host app, found by its presage_key.
 */
public class AppConfig {

    private String presageKey;
    private boolean dataOptin;
    private AdsTimeout adsTimeout;
    private List<String> optins;

    /**
     * Every value is stored as given, including a null timeout or a null list.
     */
    public AppConfig(String presageKey, boolean dataOptin, AdsTimeout adsTimeout, List<String> optins) {
        this.presageKey = presageKey;
        this.dataOptin = dataOptin;
        this.adsTimeout = adsTimeout;
        this.optins = optins;
    }

    public String getPresageKey() {
        return presageKey;
    }

    public boolean isDataOptin() {
        return dataOptin;
    }

    /**
     * Null when the config sets no timeout.
     */
    public AdsTimeout getAdsTimeout() {
        return adsTimeout;
    }

    /**
     * Names of the opt-ins, such as "ads" and "launch".
     */
    public List<String> getOptins() {
        // Returns the list that was passed in, so a caller's later changes to that list show up
        // here.
        return optins;
    }

    /**
     * Seconds that an ad may take, as ApiClient.setTimeout takes them.
     */
    public static class AdsTimeout {

        /**
         * A float, so fractional seconds such as 2.5 come through unchanged.
         */
        private float value;

        public AdsTimeout(float value) {
            this.value = value;
        }

        public float getValue() {
            return value;
        }
    }
}
