/*
 * Drives the library the way a host app would, inside a Robolectric test, and prints what each
 * step gives back. It starts a home-key monitor on the Application and initializes the shared
 * SdkSession. It pumps the main looper until the ready callback fires, sends one request through
 * the session's ApiClient to a MockWebServer on loopback, and reads the version and locale from a
 * JavascriptBridge. The session must be ready before its ApiClient is used, so the waiting loop
 * comes first.
 */
package io.presage.example;

import android.app.Activity;
import android.os.Looper;

import io.presage.bridge.JavascriptBridge;
import io.presage.helper.Permissions;
import io.presage.lifecycle.HomeKeyMonitor;
import io.presage.lifecycle.MonitorListener;
import io.presage.net.ResponseCallback;
import io.presage.net.SdkSession;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * A host app's part, under Robolectric: it starts the library and prints what each job gives back.
 * A local MockWebServer stands in for the ad server. Run it with: mvn -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it is live before
        // anything receives it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The monitor is given the Application, not this activity; as HomeKeyMonitorTest shows,
        // its first onEnter can carry a null activity.
        new HomeKeyMonitor(activity.getApplication(), new MonitorListener() {
            @Override
            public void onHomeKey(Activity activity) {
                System.out.println("home key pressed in " + activity);
            }

            @Override
            public void onEnter(Activity activity) {
                System.out.println("app entered, activity: " + activity);
            }

            @Override
            public void onBackground(Activity activity) {
                System.out.println("app in background after " + activity);
            }
        }).start();

        final CountDownLatch ready = new CountDownLatch(1);
        SdkSession.getInstance().init(activity, new SdkSession.InitCallback() {
            @Override
            public void onReady() {
                ready.countDown();
            }
        });
        // Each 10 ms wait that times out idles the main looper once, so work queued on the main
        // thread can run; if onReady is delivered there, waiting alone would never end.
        while (!ready.await(10, TimeUnit.MILLISECONDS)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("session ready, headers: " + SdkSession.getInstance().getApiClient().getHeadersList());

        MockWebServer adServer = new MockWebServer();
        adServer.enqueue(new MockResponse().setBody("{\"ads\":[]}"));
        // Port 0 lets the system pick any free port on the loopback address.
        adServer.start(InetAddress.getByName("127.0.0.1"), 0);
        // Posts the JSON body to the ad_to_serve path with headers built from the session's
        // request metadata; the callback prints either the body or the error code and message.
        SdkSession.getInstance().getApiClient().sendRequestWithCallback(adServer.url("/v1/ad_to_serve").toString(),
                SdkSession.getInstance().getApiClient().getRequestMetadata().buildHeaders(), 1,
                "{\"ad_to_serve\":true}", new ResponseCallback() {
                    @Override
                    public void onSuccess(String result) {
                        System.out.println("POST answered: " + result);
                    }

                    @Override
                    public void onError(int code, String message) {
                        System.out.println("POST failed: " + code + " " + message);
                    }
                }, null);
        adServer.shutdown();

        JavascriptBridge bridge = new JavascriptBridge(activity, new Permissions());
        System.out.println("bridge version: " + bridge.getVersion() + ", locale: " + bridge.getLocale());
    }
}
