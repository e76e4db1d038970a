/*
 * Turns activity lifecycle events and the system-dialog broadcast into MonitorListener calls:
 * entering the foreground, going to the background, and the home key. start() does all the wiring.
 * It creates an ActivityTracker and reports an immediate onEnter(null) if the process is already
 * in the foreground. It then connects the tracker's two listeners to the monitor listener and
 * registers the tracker and a broadcast receiver on the application. The receiver uses the
 * tracker's resumed activity as shared state, so home presses are reported only while one of the
 * app's activities is resumed.
 */
package io.presage.lifecycle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.presage.logging.PresageLog;

import java.util.List;

public class HomeKeyMonitor extends BaseMonitor {

    private ActivityTracker activityTracker;
    private Application application;
    private BroadcastReceiver homeKeyReceiver;

    public HomeKeyMonitor(Application application, MonitorListener listener) {
        super(listener);
        this.application = application;
    }

    public static final String TAG = HomeKeyMonitor.class.getSimpleName();

    @Override
    public void start() {
        // The tracker is created here, not in the constructor, so it exists only once monitoring
        // starts.
        activityTracker = new ActivityTracker();

        // Runs before the tracker is registered. Activities started earlier were never seen by the
        // tracker, so this process check is the only way to report an app that is already visible.
        // It passes null because no activity reference is known.
        if (isAppInForeground() && null != listener) {
            listener.onEnter(null);
        }

        activityTracker.setForegroundListener(new ActivityTracker.ForegroundListener() {
            @Override
            public void onForeground(Activity activity) {
                PresageLog.debug(TAG, String.format("onEnter %s", activity.getClass().getName()));
                if (null != listener) {
                    listener.onEnter(activity);
                }
            }
        });

        activityTracker.setBackgroundListener(new ActivityTracker.BackgroundListener() {
            @Override
            public void onAllStopped(Activity activity) {
                if (null != listener) {
                    listener.onBackground(activity);
                }
            }
        });

        homeKeyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // ACTION_CLOSE_SYSTEM_DIALOGS is sent for several reasons; the "reason" extra of
                // "homekey" singles out the home button.
                String reason = intent.getStringExtra("reason");

                // A null resumed activity means none of this app's activities is in front, so home
                // presses made elsewhere are ignored.
                if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)
                        && "homekey".equals(reason) && activityTracker.getResumedActivity() != null) {

                    PresageLog.debug(TAG, "Home key pressed from one of our activities");

                    if (null != listener) {
                        listener.onHomeKey(activityTracker.getResumedActivity());
                    }
                }
            }
        };

        // From here on, only lifecycle events that happen after registration reach the tracker.
        application.registerActivityLifecycleCallbacks(activityTracker);
        application.registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

    }

    /**
     * Asks ActivityManager for the running processes and looks for one whose name contains the
     * package name and whose importance is IMPORTANCE_FOREGROUND. Because the match uses contains,
     * secondary processes such as "pkg:remote" also count. A null process list is treated as not
     * in the foreground.
     */
    private boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses== null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.contains(application.getPackageName()) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
