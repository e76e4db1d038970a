/*
 * Checks JavascriptBridge against a Robolectric activity. It covers the version and locale strings
 * it reports, reading and forcing orientation, and running a registered action from JSON. It also
 * covers refusing unknown names and bad or unhandled intents, mapping permission numbers to
 * grants, and resolving intent URIs against installed activities. setUp gives each test a fresh
 * activity and bridge.
 */
package io.presage.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import io.presage.actions.ActionException;
import io.presage.helper.Permissions;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class JavascriptBridgeTest {

    private static final String PAGE = "https://ads.example.test/page";

    private Activity activity;
    private JavascriptBridge bridge;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new JavascriptBridge(activity, new Permissions());
    }

    /**
     * Registers a fake browser with a VIEW filter for https in the DEFAULT category, so PAGE finds
     * a handler; Robolectric's package manager has none until this runs.
     */
    private void installPageViewer() {
        ComponentName viewer = new ComponentName("com.example.browser", "com.example.browser.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void pageInfo() {
        assertEquals("2.0.1", bridge.getVersion());
        Configuration configuration = activity.getResources().getConfiguration();
        // The configuration is changed in place and the bridge sees each change, so it reads the
        // configuration on every call.
        configuration.locale = Locale.US;
        assertEquals("en_US", bridge.getLocale());
        configuration.locale = new Locale("fil", "PH");
        // A Filipino locale is reported as plain en, en_US keeps its country, and fr has none to
        // add.
        assertEquals("en", bridge.getLocale());
        configuration.locale = new Locale("fr");
        assertEquals("fr", bridge.getLocale());

        // portrait is what the default Robolectric configuration gives; ORIENTATION_UNDEFINED maps
        // to unknown.
        assertEquals("portrait", bridge.getOrientation());
        configuration.orientation = Configuration.ORIENTATION_UNDEFINED;
        assertEquals("unknown", bridge.getOrientation());
    }

    @Test
    public void executeRunsTheRegisteredAction() throws Exception {
        // launch_intent is LaunchIntentAction's registry name; a plain https URI parses to a VIEW
        // intent whose data is that URI.
        bridge.execute("launch_intent", "{\"intent\":\"" + PAGE + "\"}");

        // Robolectric records started activities instead of launching them, so the intent can be
        // read back.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(PAGE, started.getDataString());
    }

    @Test
    public void executeRefusesUnknownActionsAndBadIntents() throws Exception {
        try {
            // An unknown name is refused with IllegalArgumentException, not ActionException.
            bridge.execute("no_such_action", "{}");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Activities are not checked yet, so this can only fail in parsing: the intent URI has
            // no closing end marker, and the URISyntaxException comes back wrapped.
            bridge.execute("launch_intent", "{\"intent\":\"#Intent;action=x\"}");
            fail();
        } catch (ActionException expected) {
        }
        // Nothing installed handles the page.
        shadowOf(activity.getApplication()).checkActivities(true);
        try {
            // With checkActivities on, starting an intent that nothing matches throws
            // ActivityNotFoundException, which the action wraps.
            bridge.execute("launch_intent", "{\"intent\":\"" + PAGE + "\"}");
            fail();
        } catch (ActionException expected) {
        }
    }

    @Test
    public void forceOrientation() {
        // Forcing sets the activity's requested orientation, and getOrientation then reports the
        // forced value.
        bridge.forceOrientation("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("landscape", bridge.getOrientation());

        bridge.forceOrientation("portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("portrait", bridge.getOrientation());
    }

    @Test
    public void checkPermission() {
        ShadowApplication application = shadowOf(activity.getApplication());
        application.grantPermissions(Manifest.permission.INTERNET);
        application.denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);

        assertTrue(bridge.checkPermission(Permissions.INTERNET));
        assertFalse(bridge.checkPermission(Permissions.ACCESS_NETWORK_STATE));
        // -1 and 99 name no permission in Permissions, and both report false.
        assertFalse(bridge.checkPermission(-1));
        assertFalse(bridge.checkPermission(99));
    }

    @Test
    public void resolveIntent() {
        // False before installPageViewer since nothing handles https yet; a null URI and one that
        // does not parse both give false instead of throwing.
        assertFalse(bridge.resolveIntent(PAGE));
        installPageViewer();
        assertTrue(bridge.resolveIntent(PAGE));
        assertFalse(bridge.resolveIntent(null));
        assertFalse(bridge.resolveIntent("#Intent;action=x"));
    }
}
