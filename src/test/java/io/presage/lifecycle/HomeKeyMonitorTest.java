/*
 * Checks HomeKeyMonitor's reports against Robolectric activity lifecycles and close-system-dialogs
 * broadcasts. Each callback's event name and activity go into two parallel lists, so both order
 * and identity can be asserted. It covers the enter, home-key and background sequence, an app in
 * SdkSession's excluded set, and a monitor started with no listener. tearDown clears the excluded
 * set because SdkSession is shared by every test.
 */
package io.presage.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import io.presage.net.SdkSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeKeyMonitorTest {

    private final List<String> events = new ArrayList<>();
    private final List<Activity> activities = new ArrayList<>();

    private final MonitorListener listener = new MonitorListener() {
        @Override
        public void onHomeKey(Activity activity) {
            record("home", activity);
        }

        @Override
        public void onEnter(Activity activity) {
            record("enter", activity);
        }

        @Override
        public void onBackground(Activity activity) {
            record("background", activity);
        }
    };

    /**
     * Both lists grow together, so activities at index i belongs to the event at index i.
     */
    private void record(String event, Activity activity) {
        events.add(event);
        activities.add(activity);
    }

    private void start() {
        new HomeKeyMonitor((Application) RuntimeEnvironment.getApplication(), listener).start();
    }

    private void sendCloseDialogs(String reason) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        // The broadcast is delivered on the main looper, so idling it lets the receiver run before
        // the assertions.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        SdkSession.getInstance().setExcludedPackages(null);
    }

    @Test
    public void reportsEnterHomeKeyAndBackground() {
        start();
        assertEquals(List.of("enter"), events);
        // start reports an enter at once, before any activity exists, so its activity is null.
        assertSame(null, activities.get(0));

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // Stopping first while second is still resumed adds an enter tied to first, not a
        // background.
        first.pause().stop();
        assertEquals(List.of("enter", "enter"), events);
        assertSame(first.get(), activities.get(1));

        // A homekey reason while second is resumed reports home with second.
        sendCloseDialogs("homekey");
        assertEquals("home", events.get(2));
        assertSame(second.get(), activities.get(2));

        sendCloseDialogs("recentapps");
        second.pause();
        sendCloseDialogs("homekey");
        // recentapps is ignored, and after second pauses a homekey broadcast is ignored too, so
        // the count stays at three.
        assertEquals(3, events.size());

        second.stop();
        // Stopping the last visible activity reports background with that activity.
        assertEquals(List.of("enter", "enter", "home", "background"), events);
        assertSame(second.get(), activities.get(3));
    }

    @Test
    public void suppressedAppGetsNoEnter() {
        SdkSession.getInstance().setExcludedPackages(
                Collections.singleton(RuntimeEnvironment.getApplication().getPackageName()));
        start();
        // Drops whatever start reported, so only what the lifecycle below causes is checked:
        // background alone, with no enter.
        events.clear();

        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertEquals(List.of("background"), events);
    }

    @Test
    public void startsWithoutAListener() {
        // A null listener must not throw on any event driven below; the test passes if nothing is
        // thrown.
        new HomeKeyMonitor((Application) RuntimeEnvironment.getApplication(), null).start();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        sendCloseDialogs("homekey");
        activity.pause().stop();
    }
}
