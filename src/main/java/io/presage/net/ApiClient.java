/*
 * Sends HTTP calls to the ad server through OkHttp and a gzip interceptor, which compresses
 * request bodies and inflates flagged responses. One shared, rebuilt-on-change header set carries
 * User-Agent, Api-Key, Sdk-Version and User. Connectivity and Timezone are refreshed in that set
 * before each named call. A request name is resolved to a URL from the server environment that the
 * static block selects. Calls run synchronously. A non-200 status or an I/O failure goes to the
 * callback and, when a Backoff is given, to RetryManager with a freshly built copy of the request.
 */
package io.presage.net;

import android.content.Context;
import android.net.NetworkInfo;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import io.presage.helper.NetworkUtils;
import io.presage.logging.PresageLog;
import io.presage.logging.SdkUtils;
import io.presage.retry.Backoff;
import io.presage.retry.RetryManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ApiClient {

    public static final String TAG = ApiClient.class.getSimpleName();
    /**
     * Set once in the static block. getUrl only reads the HTTPS environment.
     */
    private static ServerEnvironment currentServerHttps;
    private static ServerEnvironment currentServerHttp;
    /**
     * Content type for the JSON bodies of POST and PUT requests.
     */
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Read from the http.agent system property. A null or empty value means no User-Agent header
     * is sent.
     */
    private final String userAgent = System.getProperty("http.agent");
    private Context context;
    /**
     * OkHttp Headers cannot be changed, so every setter builds a new set and reassigns this field.
     * The pattern removeAll followed by add keeps exactly one value per name.
     */
    private Headers headers;
    private OkHttpClient httpClient;
    private RequestMetadata requestMetadata;
    /**
     * Used by sendRequestWithHeaders. It stays null until setCallback is called, and then results
     * go only to the retry path.
     */
    private ResponseCallback callback;

    public enum ServerEnvironment {
        PROD_HTTP,PROD_HTTPS, STAGING_HTTP,STAGING_HTTPS, DEV_A_HTTP, DEV_A_HTTPS, DEV_B_HTTP, DEV_B_HTTPS, DEV_C_HTTP, DEV_C_HTTPS;

        /**
         * Formats a template in which only the scheme suffix and host part are fixed now, while
         * the remaining arguments are the literal "%s". The result is therefore a format string
         * with four open slots: host prefix, host version, path version and path name. For
         * PROD_HTTPS, "s" follows "http" and the host part is empty; the DEV constants put "a",
         * "b" or "c" after "dev".
         */
        public String getUrlFormat() {
            switch (this) {
                case PROD_HTTP:
                    return String.format("http%s://%s-%s.%sadserver.example/%s/%s", "","%s","%s","","%s","%s");
                case PROD_HTTPS:
                    return String.format("http%s://%s-%s.%sadserver.example/%s/%s", "s","%s","%s","","%s","%s");
                case STAGING_HTTP:
                    return String.format("http%s://%s-%s.%sadserver.example/%s/%s", "","%s","%s","staging.","%s","%s");
                case STAGING_HTTPS:
                    return String.format("http%s://%s-%s.%sadserver.example/%s/%s", "s","%s","%s","staging.","%s","%s");
                case DEV_A_HTTP:
                    return String.format("http%s://%s-%s.dev%s.cloud.adcloud.example/%s/%s", "","%s","%s","a","%s","%s");
                case DEV_A_HTTPS:
                    return String.format("http%s://%s-%s.dev%s.cloud.adcloud.example/%s/%s", "s","%s","%s","a","%s","%s");
                case DEV_B_HTTP:
                    return String.format("http%s://%s-%s.dev%s.cloud.adcloud.example/%s/%s", "","%s","%s","b","%s","%s");
                case DEV_B_HTTPS:
                    return String.format("http%s://%s-%s.dev%s.cloud.adcloud.example/%s/%s", "s","%s","%s","b","%s","%s");
                case DEV_C_HTTP:
                    return String.format("http%s://%s-%s.dev%s.cloud.adcloud.example/%s/%s", "","%s","%s","c","%s","%s");
                case DEV_C_HTTPS:
                    return String.format("http%s://%s-%s.dev%s.cloud.adcloud.example/%s/%s", "s","%s","%s","c","%s","%s");
                // Each declared constant has its own case, so this branch is reached only for a
                // constant without one. It falls back to the PROD_HTTPS format.
                default:
                    PresageLog.error(TAG, "server url wrong config, return prod https url");
                    return String.format("http%s://%s-%s.%sadserver.example/%s/%s", "s","%s","%s","","%s","%s");
            }
        }
    }

    // Selects the server environment for the build flavor
    static {
        // The flavor is a fixed "prod" here, so the prod branch picks PROD_HTTPS and PROD_HTTP.
        // Staging and dev map to their own pairs, and an unknown flavor also gets prod.
        String flavor = "prod";
        switch (flavor) {
            case "staging":
                currentServerHttps = ServerEnvironment.STAGING_HTTPS;
                currentServerHttp = ServerEnvironment.STAGING_HTTP;
                break;
            case "prod":
                currentServerHttps = ServerEnvironment.PROD_HTTPS;
                currentServerHttp = ServerEnvironment.PROD_HTTP;
                break;
            case "dev":
                currentServerHttps = ServerEnvironment.DEV_C_HTTPS;
                currentServerHttp = ServerEnvironment.DEV_C_HTTP;
                break;
            default:
                currentServerHttps = ServerEnvironment.PROD_HTTPS;
                currentServerHttp = ServerEnvironment.PROD_HTTP;
                break;
        }

    }

    public ApiClient(Context context) {
        this.context = context;
        this.requestMetadata = new RequestMetadata(context);
        // Every call from this client passes through GzipInterceptor.
        this.httpClient = new OkHttpClient.Builder()
                .addInterceptor(new GzipInterceptor())
                .build();

        // Starts the shared header set with only User-Agent, or with nothing when the property is
        // missing.
        if (userAgent != null && !userAgent.isEmpty())
            headers = new Headers.Builder().add("User-Agent",userAgent).build();
        else
            headers = new Headers.Builder().build();

        // Registers this client as the RetryManager singleton's listener.
        RetryManager.getInstance().setListener(this);
    }


    /**
     * Refreshes the Connectivity and Timezone headers, resolves the request name with getUrl and
     * sends the call with the shared headers and the stored callback. The call blocks the calling
     * thread, so on Android it needs a worker thread. An unknown name resolves to an empty URL.
     */
    public void sendRequest(String requestName, int method, String jsonString, Backoff backoff) {
        attachConnectivityHeader();
        attachTimezoneHeader();
        String url = getUrl(requestName);
        sendRequestWithHeaders(url, headers, method, jsonString, backoff);
    }

    public void sendRequestWithHeaders(String url, Headers requestHeaders, int requestMethod, String jsonString, Backoff backoff) {
        sendRequestWithCallback(url,requestHeaders, requestMethod,jsonString,callback, backoff);
    }

    /**
     * Only status 200 counts as success; every other code, 201 and 204 included, goes to onError.
     * Example: a 503 with a Backoff produces onError(503, body), and a rebuilt request is then
     * scheduled. An IOException is reported as code -1 with the exception's message and follows
     * the same retry path.
     */
    public void sendRequestWithCallback(String url, Headers requestHeaders, int requestMethod, String jsonString, ResponseCallback responseCallback, Backoff backoff) {
        try {
            final Response response = executeRequest(url, requestHeaders, requestMethod, jsonString);
            switch (response.code()){
                case 200:
                    // The body can be read once; reading it also consumes the response.
                    String responseString = response.body().string();
                    if (responseCallback != null) responseCallback.onSuccess(responseString);
                    break;
                default:
                    // The body is read even with no callback, so the connection is released.
                    String errorString = response.body().string();
                    if (responseCallback != null) responseCallback.onError(response.code(), errorString);
                    if (backoff != null) {
                        // The retry gets a request rebuilt from the same URL, headers, method and
                        // body rather than the one already sent.
                        RetryManager.getInstance().schedule(
                                buildRequest(url, requestHeaders, requestMethod, jsonString), backoff);
                    }

            }
        } catch (IOException e) {
            PresageLog.debug(TAG, "IOException");
            e.printStackTrace();
            if (responseCallback != null) {
                responseCallback.onError(-1, e.getMessage());
            }
            if (backoff != null) {
                RetryManager.getInstance().schedule(
                        buildRequest(url, requestHeaders, requestMethod, jsonString), backoff);
            }

        }
    }

    /**
     * Builds and runs a call without touching the shared headers. The caller owns the returned
     * Response and must close its body.
     */
    public Response executeRequest(String url, Headers requestHeaders, int requestMethod, String jsonString)
            throws IOException {
        Request request = buildRequest(url, requestHeaders, requestMethod, jsonString);
        return httpClient.newCall(request).execute();
    }

    /**
     * Does the same as sendRequest but returns the raw Response instead of using callbacks and
     * retries.
     */
    public Response executeSimple(String requestName, int method, String jsonString) throws IOException {
        attachConnectivityHeader();
        attachTimezoneHeader();
        String url = getUrl(requestName);
        return executeRequest(url, headers, method, jsonString);
    }

    /**
     * Sends the given request unchanged. The header refresh only updates the shared set used by
     * later named calls.
     */
    public Response execute(Request request) throws IOException {
        attachConnectivityHeader();
        attachTimezoneHeader();
        return httpClient.newCall(request).execute();
    }

    /**
     * Method codes: 0 is GET and ignores jsonString, 1 is POST and 2 is PUT, both with jsonString
     * as a JSON body. Any other code logs an error and returns null.
     */
    public Request buildRequest(String url, Headers requestHeaders, int requestMethod, String jsonString) {
        Request request = null;
        switch (requestMethod) {
            case 0:
                request = new Request.Builder()
                        .headers(requestHeaders)
                        .url(url)
                        .get()
                        .build();
                break;
            case 1:
                request = new Request.Builder()
                        .headers(requestHeaders)
                        .url(url)
                        .post(RequestBody.create(jsonMediaType, jsonString))
                        .build();
                break;
            case 2:
                request = new Request.Builder()
                        .headers(requestHeaders)
                        .url(url)
                        .put(RequestBody.create(jsonMediaType, jsonString))
                        .build();
                break;
            default:
                PresageLog.error(TAG, "Wrong http method");
                break;
        }

        return request;
    }

    /**
     * Keeps "NONE" if the lookup throws and gives "UNKNOWN" when there is no network info. On
     * Wi-Fi it uses just the type name; otherwise it uses type and subtype, for example "MOBILE -
     * LTE".
     */
    private void attachConnectivityHeader() {
        String connectivity = "NONE";
        try {

            NetworkInfo networkInfos = NetworkUtils.getNetworkInfo(context);
            if (networkInfos == null) {
                connectivity = "UNKNOWN";
            } else {
                if (NetworkUtils.isWifi(context)) {
                    connectivity = networkInfos.getTypeName();
                } else {
                    connectivity = networkInfos.getTypeName() + " - " + networkInfos.getSubtypeName();
                }
            }
        } catch (Exception e) {
        }
        headers = headers.newBuilder().removeAll("Connectivity")
                    .add("Connectivity", connectivity)
                    .build();
    }


    /**
     * The zone is read on every call, so a change on the device appears in the next request.
     */
    private void attachTimezoneHeader() {
        headers = headers.newBuilder().removeAll("Timezone")
                .add("Timezone", SdkUtils.getTimezone())
                .build();
    }

    /**
     * Each entry has the form "name:value". headers.get returns the last value for a name, so each
     * name appears with one value. The method returns null only if the header set is null.
     */
    public List<String> getHeadersList() {
        List<String> res = new ArrayList<>();

        if (headers != null) {
            for (String key : headers.names()) {
                res.add(key + ":" + headers.get(key));
            }
        } else {
            res = null;
        }
        return res;
    }

    /**
     * The keys are merged into one header value by SdkUtils.join.
     */
    public void setApiKeyHeader(String[] apiKeys) {
        headers = headers.newBuilder().removeAll("Api-Key")
                .add("Api-Key", SdkUtils.join(apiKeys))
                .build();
    }

    public void setSdkVersionHeader(String[] sdkVersions) {
        headers = headers.newBuilder().removeAll("Sdk-Version")
                .add("Sdk-Version", SdkUtils.join(sdkVersions))
                .build();
    }

    public void setUserHeader(String user) {
        headers = headers.newBuilder().removeAll("User")
                .add("User", user)
                .build();
    }


    /**
     * Converts seconds to milliseconds, so 2.5 becomes 2500 ms; the cast drops any fraction of a
     * millisecond. Only the connect timeout changes. The new client is built from the old one, so
     * it keeps the gzip interceptor.
     */
    public void setTimeout(float timeout) {
        httpClient = httpClient.newBuilder().connectTimeout((long) (timeout * 1000), TimeUnit.MILLISECONDS).build();
    }

    /**
     * Fills the four slots of the HTTPS format in order: host prefix, host version, path version,
     * path name. For example, "launch" gives host prefix "l" and version "v1", with path
     * "v1/launch". "profig" and "empty_profig" resolve to the same endpoint. An unknown tag is
     * logged and gives an empty string.
     */
    public String getUrl(String tag) {
        String endPoint;
        switch (tag) {
            case "profig":
                endPoint = String.format(currentServerHttps.getUrlFormat(), "p", "v2", "v2", "p");
                break;
            case "empty_profig":
                endPoint = String.format(currentServerHttps.getUrlFormat(), "p", "v2", "v2", "p");
                break;
            case "apps":
                endPoint = String.format(currentServerHttps.getUrlFormat(), "a", "v2", "v2", "a");
                break;
            case "event":
                endPoint = String.format(currentServerHttps.getUrlFormat(), "e", "v2", "v2", "e");
                break;
            case "launch":
                endPoint = String.format(currentServerHttps.getUrlFormat(), "l", "v1", "v1", "launch");
                break;
            case "ad_to_serve":
                endPoint = String.format(currentServerHttps.getUrlFormat(), "as", "v1", "v1", "ad_to_serve");
                break;
            case "ips":
                endPoint = String.format(currentServerHttps.getUrlFormat(), "i", "v2", "v2", "i");
                break;
            case "videotracking":
                endPoint = String.format(currentServerHttps.getUrlFormat(), "v", "v1", "v1", "videotracking");
                break;
            case "track":
                endPoint = String.format(currentServerHttps.getUrlFormat(), "tr", "v1", "v1", "track");
                break;
            case "apps_usage":
                endPoint = String.format(currentServerHttps.getUrlFormat(), "au", "v2", "v2", "au");
                break;
            case "ad_history":
                endPoint = String.format(currentServerHttps.getUrlFormat(), "ah", "v1", "v1", "ad_history");
                break;
            case "tasks":
                endPoint = String.format(currentServerHttps.getUrlFormat(), "t", "v2", "v1", "t");
                break;
            case "predict":
                endPoint = String.format(currentServerHttps.getUrlFormat(), "pd", "v1", "v1", "predict");
                break;

            case "ip_tracker":
                endPoint = String.format(currentServerHttps.getUrlFormat(), "it", "v2", "v2", "it");
                break;

            case "android_accounts":
                endPoint = String.format(currentServerHttps.getUrlFormat(), "ac", "v1", "v1", "ac");
                break;

            case "presage":
                endPoint = String.format(currentServerHttps.getUrlFormat(), "pr", "v1", "v1", "presage");
                break;

            default:
                PresageLog.debug(TAG, "get unknown url");
                endPoint = "";
                break;
        }
        return endPoint;
    }

    /**
     * Sets the callback used by sendRequest and sendRequestWithHeaders.
     */
    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }


    public RequestMetadata getRequestMetadata() {
        return requestMetadata;
    }



}
