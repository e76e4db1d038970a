/*
 * Runs ApiClient against a local MockWebServer and records every callback in one string, so one
 * comparison checks both order and outcome. Methods are passed as ints: the tests use 0 for GET, 1
 * for POST and 2 for PUT, and expect 7 to build no request. Request bodies are sent
 * gzip-compressed, answers flagged with a gzip metadata header are inflated before the callback,
 * and a Backoff repeats failed requests. Named endpoints point at hosts the test cannot reach,
 * which shows up as error -1 or an IOException.
 */
package io.presage.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.presage.retry.Backoff;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.GzipSink;
import okio.Okio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private static final String JSON = "{\"event\":\"shown\"}";

    private final MockWebServer server = new MockWebServer();
    private final StringBuilder results = new StringBuilder();
    private final ResponseCallback callback = new ResponseCallback() {
        @Override
        public void onSuccess(String result) {
            results.append("success ").append(result).append(';');
        }

        @Override
        public void onError(int code, String message) {
            // A code of -1 is logged without its message, so the tests can match "error -1;"
            // whatever text comes with it.
            results.append("error ").append(code).append(code == -1 ? "" : " " + message).append(';');
        }
    };
    private final Headers headers = new Headers.Builder().add("Api-Key", "host-app-key").build();
    private ApiClient client;
    private String url;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and url is taken from the server afterwards.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        url = server.url("/v2/e").toString();
        client = new ApiClient(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private static String gunzip(byte[] bytes) throws IOException {
        return new String(new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes(), "UTF-8");
    }

    private static Buffer gzip(String text) throws IOException {
        Buffer buffer = new Buffer();
        okio.BufferedSink sink = Okio.buffer(new GzipSink(buffer));
        sink.writeUtf8(text);
        // Closing the sink writes the gzip trailer; without it the buffer would not be a complete
        // gzip stream.
        sink.close();
        return buffer;
    }

    @Test
    public void sendsRequestsAndReportsTheAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("got"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        server.enqueue(new MockResponse().setBody("put"));

        client.sendRequestWithCallback(url, headers, 0, null, callback, null);
        client.sendRequestWithCallback(url, headers, 1, JSON, callback, null);
        client.sendRequestWithCallback(url, headers, 2, JSON, callback, null);
        // Without a backoff the callback has already run when the send call returns, which is why
        // the string is complete here. A 404 comes back through onError with its body as the
        // message.
        assertEquals("success got;error 404 missing;success put;", results.toString());
        for (String method : new String[] {"GET", "POST", "PUT"}) {
            RecordedRequest request = server.takeRequest();
            assertEquals(method, request.getMethod());
            assertEquals("host-app-key", request.getHeader("Api-Key"));
        }

        // The named endpoints are the real ad server's, which can't be reached here.
        client.setCallback(callback);
        // Several keys are joined with a comma into one Api-Key header, as the assertion below
        // expects.
        client.setApiKeyHeader(new String[] {"host-app-key", "other-key"});
        // The endpoint is unreachable from the test, so the callback set above receives error -1.
        client.sendRequest("profig", 1, JSON, null);
        assertTrue(results.toString().endsWith("error -1;"));
        List<String> shared = client.getHeadersList();
        assertTrue(shared.contains("Api-Key:host-app-key,other-key"));
        // The shared header list also carries the connectivity and the default time zone ID.
        assertTrue(shared.stream().anyMatch(h -> h.startsWith("Connectivity:")));
        assertTrue(shared.contains("Timezone:" + java.util.TimeZone.getDefault().getID()));
    }

    @Test
    public void buildsAndExecutesRequests() throws Exception {
        // Known endpoint names map to fixed URLs, and an unknown name gives an empty string.
        assertEquals("https://p-v2.adserver.example/v2/p", client.getUrl("profig"));
        assertEquals("https://t-v2.adserver.example/v1/t", client.getUrl("tasks"));
        assertEquals("", client.getUrl("no_such_endpoint"));
        // Method 7 is not one of the known codes, so no request is built.
        assertNull(client.buildRequest(url, headers, 7, JSON));

        server.enqueue(new MockResponse().setResponseCode(201));
        client.setTimeout(2.5f);
        Request request = client.buildRequest(url, headers, 1, JSON);
        // The 201 answer is passed through execute unchanged.
        assertEquals(201, client.execute(request).code());
        assertEquals("POST", server.takeRequest().getMethod());
        try {
            // executeSimple reports the failure as an IOException instead of calling back.
            client.executeSimple("profig", 0, null);
            throw new AssertionError("the ad server is not reachable here");
        } catch (IOException expected) {
        }
    }

    @Test
    public void retriesWithTheBackoffUntilItSucceedsOrIsSpent() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("busy"));
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("ok"));
        // Only the first answer, the 500, reaches the callback. The retries run later, with the
        // same gzipped body, until the 200 arrives, giving three requests and no fourth.
        client.sendRequestWithCallback(url, headers, 1, JSON, callback, new Backoff(20, 5));
        assertEquals("error 500 busy;", results.toString());
        for (int i = 0; i < 3; i++) {
            assertEquals(JSON, gunzip(server.takeRequest(5, TimeUnit.SECONDS).getBody().readByteArray()));
        }
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));

        // Two tries after the first, then no more.
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        // With a retry bound of 2 and four 500s queued, there are three requests: the first try
        // and two retries. The fourth answer is never used.
        client.sendRequestWithCallback(url, headers, 0, null, callback, new Backoff(20, 2));
        for (int i = 0; i < 3; i++) {
            assertEquals("GET", server.takeRequest(5, TimeUnit.SECONDS).getMethod());
        }
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));

        // No backoff, no retry.
        client.sendRequestWithCallback(url, headers, 0, null, callback, null);
        server.takeRequest();
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void gzipsBodiesAndInflatesFlaggedAnswers() throws Exception {
        server.enqueue(new MockResponse().setBody(gzip("{\"ad\":1}"))
                .setHeader("x-amz-meta-content-encoding", "gzip"));
        server.enqueue(new MockResponse().setBody(gzip("{\"ad\":2}"))
                .setHeader("x-amz-meta-content-encoding", "gzip"));
        server.enqueue(new MockResponse().setBody("plain"));

        client.sendRequestWithCallback(url, headers, 1, JSON, callback, null);
        client.sendRequestWithCallback(url, headers, 0, null, callback, null);
        client.sendRequestWithCallback(url, headers, 0, null, callback, null);
        // Both gzip-flagged answers arrive inflated whatever the method, and the plain answer
        // passes through unchanged.
        assertEquals("success {\"ad\":1};success {\"ad\":2};success plain;", results.toString());

        RecordedRequest post = server.takeRequest();
        // Only requests with a body get Content-Encoding: gzip; the GET below carries no such
        // header.
        assertEquals("gzip", post.getHeader("Content-Encoding"));
        assertEquals(JSON, gunzip(post.getBody().readByteArray()));
        RecordedRequest get = server.takeRequest();
        assertNull(get.getHeader("Content-Encoding"));
    }
}
