package io.presage.lifecycle;

import android.app.Activity;

/**
 * Interface for callbacks to be invoked by monitoring Home key and tracking activity lifecylce
 */
public interface MonitorListener {
    /**
     * Called when the Home key is pressed while one of our activities is resumed.
     *
     * @param activity current Activity
     */
    void onHomeKey(Activity activity);

    /**
     * Called when the first activity of the application is started, or with null
     * when monitoring starts while the application is already in the foreground.
     *
     * @param activity current Activity
     */
    void onEnter(Activity activity);

    /**
     * Called when the last started activity of the application is stopped.
     *
     * @param activity current Activity
     */
    void onBackground(Activity activity);
}
