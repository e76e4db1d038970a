/*
 * Tests the process-wide SdkSession singleton and the RequestMetadata that builds its request info
 * and headers. Before each test the private static instance field is set to null by reflection, so
 * getInstance starts a fresh session. initSession runs init and spins the main looper until the
 * ready callback fires. The tests then check which user id the ApiClient headers carry: a stored
 * fallback id when no advertising id service exists, and the advertising id when a fake service is
 * bound.
 */
package io.presage.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.TelephonyManager;

import io.presage.logging.SdkUtils;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SdkSessionTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void newSession() throws Exception {
        // Without this reset, a session left ready by an earlier test would make init do nothing.
        Field instance = SdkSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts a session as a host app does, and waits until it is ready. */
    private static SdkSession initSession(Application context) throws InterruptedException {
        final CountDownLatch ready = new CountDownLatch(1);
        SdkSession session = SdkSession.getInstance();
        session.init(context, new SdkSession.InitCallback() {
            @Override
            public void onReady() {
                ready.countDown();
            }
        });
        // Play services answers on the main looper.
        long end = System.currentTimeMillis() + 10_000;
        // The looper is idled in 10 ms steps for at most 10 seconds, so a callback that never
        // fires shows up as a failed isInitialized check instead of a hang.
        while (!ready.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(session.isInitialized());
        return session;
    }

    private static NetworkInfo network(int type, int subtype, String typeName, String subtypeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, subtype, true,
                State.CONNECTED);
        // The type and subtype names are set by reflection because the connectivity text is built
        // from them.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        return info;
    }

    @Test
    public void buildsTheInfoJsonAndHeaders() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(network(
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "MOBILE", "LTE"));
        RequestMetadata metadata = new RequestMetadata(context);
        JSONObject info = metadata.buildInfoJson();
        // The type and subtype names are joined with " - ". Below, WIFI with an empty subtype
        // gives just "WIFI", and no active network gives "UNKNOWN".
        assertEquals("MOBILE - LTE", info.getString("connectivity"));
        // "at" is a UTC timestamp to the second, ending in Z.
        assertTrue(info.getString("at").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        assertEquals("USA", info.getString("country"));
        assertEquals(36, info.getInt("build"));
        assertEquals("host-app-key", info.getJSONArray("apps_publishers").getString(0));
        assertEquals("2.0.1", info.getString("version"));
        shadowOf(connectivity).setActiveNetworkInfo(network(
                ConnectivityManager.TYPE_WIFI, 0, "WIFI", ""));
        assertEquals("WIFI", metadata.buildInfoJson().getString("connectivity"));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("UNKNOWN", metadata.buildInfoJson().getString("connectivity"));

        // The User header is absent until the singleton has an API key, so headers are built from
        // the session's current state on each call.
        assertNull(metadata.buildHeaders().get("User"));
        SdkSession.getInstance().setApiKey("user-1");
        Headers headers = metadata.buildHeaders();
        assertEquals("user-1", headers.get("User"));
        assertEquals(System.getProperty("http.agent"), headers.get("User-Agent"));
    }

    @Test
    public void initGivesTheClientTheAppKeyAndAUser() throws Exception {
        SdkSession session = initSession(context);
        assertTrue(session.getApiClient().getHeadersList().contains("Api-Key:host-app-key"));
        // No Play services package is installed here, so the user id falls back to SdkUtils' id,
        // and a repeated lookup returns the same value.
        String fallbackId = SdkUtils.getFallbackUserId(context);
        assertEquals(fallbackId, session.getApiKey());
        assertTrue(session.getApiClient().getHeadersList().contains("User:" + fallbackId));
        assertEquals(fallbackId, SdkUtils.getFallbackUserId(context));

        // Once ready, a second init changes nothing.
        ApiClient client = session.getApiClient();
        // After the session is ready, a second init, even with a null callback, keeps the same
        // ApiClient.
        session.init(context, null);
        assertEquals(client, session.getApiClient());
    }

    @Test
    public void initTakesTheAdvertisingIdFromPlayServices() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(playServices);
        // Stands in for the advertising id service: it checks the interface token, replies with
        // the id for code 1 and a null string for any other code.
        Binder advertisingIdService = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                reply.writeString(code == 1 ? "advertising-id" : null);
                return true;
            }
        };
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), advertisingIdService);

        SdkSession session = initSession(context);
        assertEquals("advertising-id", session.getApiKey());
        assertTrue(session.getApiClient().getHeadersList().contains("User:advertising-id"));
        // After the id is read, the service connection has been unbound.
        assertTrue(shadowOf(context).getBoundServiceConnections().isEmpty());
    }
}
