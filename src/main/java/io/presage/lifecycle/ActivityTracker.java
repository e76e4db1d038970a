/*
 * Tracks which activities are started and which one is resumed, so the app can tell when it comes
 * to the foreground and when it goes to the background. An instance is registered as the
 * application's lifecycle callbacks. The foreground listener fires when the started list goes from
 * empty to one entry, unless SdkUtils.isSuppressed is true for the app context. The background
 * listener fires when the list becomes empty again. Both listeners are optional, and the resumed
 * activity is exposed to the other classes in this package.
 */
package io.presage.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.presage.logging.PresageLog;
import io.presage.logging.SdkUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks{
    public static final String TAG = ActivityTracker.class.getSimpleName();
    /**
     * A list, not a set: an activity reported started twice is counted twice, and each stop
     * removes only one occurrence.
     */
    private List<Activity> startedActivities = new ArrayList<>();
    /**
     * Holds the last resumed activity. It is null until the first resume, and again after that
     * same activity pauses.
     */
    private Activity resumedActivity = null;
    public void setForegroundListener(ForegroundListener foregroundListener) {
        this.foregroundListener = foregroundListener;
    }

    public void setBackgroundListener(BackgroundListener backgroundListener) {
        this.backgroundListener = backgroundListener;
    }

    private ForegroundListener foregroundListener;
    private BackgroundListener backgroundListener;


    public interface ForegroundListener {
        void onForeground(Activity activity);
    }

    public interface BackgroundListener {
        void onAllStopped(Activity activity);
    }



    /**
     * Creation is not tracked; visibility is judged from start and stop only.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        PresageLog.debug(TAG, String.format("%s started.", activity.getClass().getName()));
        startedActivities.add(activity);
        // A size of exactly one means the list was empty before this start. Moving from activity A
        // to B runs A pause, B start (size 2), B resume, then A stop (size 1), so neither listener
        // fires. A configuration change stops and destroys the old instance before the new one
        // starts, so background and then foreground are both reported.
        if (startedActivities.size() == 1 && !SdkUtils.isSuppressed(activity.getApplicationContext()) && null != foregroundListener) {
            foregroundListener.onForeground(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        PresageLog.debug(TAG, String.format("%s resumed", activity.getClass().getName()));
        resumedActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        PresageLog.debug(TAG, String.format("%s paused", activity.getClass().getName()));
        // Clears the field only when the pausing activity is the one recorded as resumed, so a
        // pause of a different activity leaves it as it is.
        if (activity.equals(resumedActivity)) {
            resumedActivity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        PresageLog.debug(TAG, String.format("%s stopped", activity.getClass().getName()));
        startedActivities.remove(activity);
        // The listener receives the activity whose stop emptied the list.
        if (startedActivities.isEmpty() && null != backgroundListener) {
            backgroundListener.onAllStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Package-private. HomeKeyMonitor reads it to tell whether one of the app's activities is in
     * front when the home key broadcast arrives.
     */
    Activity getResumedActivity() {
        return resumedActivity;
    }
}
