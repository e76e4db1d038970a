/*
 * An OkHttp interceptor that gzips request bodies and inflates responses that declare gzip
 * content. A request with no body, or one that already carries Content-Encoding, is sent
 * unchanged. Otherwise it is rebuilt with "Content-Encoding: gzip" and a body that compresses
 * while it is written. On either path, a response whose x-amz-meta-content-encoding header equals
 * "gzip", in any case, is replaced with a decompressing body.
 */
package io.presage.net;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.RealResponseBody;

import okio.BufferedSink;
import okio.GzipSink;
import okio.GzipSource;
import okio.Okio;

import io.presage.logging.PresageLog;

import java.io.IOException;

final class GzipInterceptor implements Interceptor {
    public static final String TAG = GzipInterceptor.class.getSimpleName();
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // Bodyless requests, such as GET, have nothing to compress. An existing Content-Encoding
        // means the body is already encoded and must not be compressed twice.
        if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
            Response result = chain.proceed(originalRequest);
            if (result.header("x-amz-meta-content-encoding") != null && result.header("x-amz-meta-content-encoding").equalsIgnoreCase("gzip")) {
                return gunzipResponse(result);
            }
            return result;
        }

        Request compressedRequest = originalRequest.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(originalRequest.method(), gzipRequestBody(originalRequest.body()))
                .build();
        PresageLog.debug(TAG, ""+compressedRequest);
        Response zippedResponse =  chain.proceed(compressedRequest);

        if (zippedResponse.header("x-amz-meta-content-encoding") != null && zippedResponse.header("x-amz-meta-content-encoding").equalsIgnoreCase("gzip")) {
            return gunzipResponse(zippedResponse);
        }
        else {
            return zippedResponse;
        }


    }

    private RequestBody gzipRequestBody(final RequestBody body) {

        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {

                // With a length of -1, OkHttp sends the body with chunked transfer encoding
                // instead of a Content-Length.
                return -1; // We don't know the compressed length in advance!
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Compressed bytes go straight into the network sink, so the whole body is never
                // held compressed in memory.
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing finishes the deflater and writes the gzip trailer; without it the server
                // would get a truncated stream.
                gzipSink.close();
            }
        };
    }

    // Replaces the body with a decompressing one and drops the encoding and length headers
    private Response gunzipResponse(Response response) {
        Response unzippedResponse = response;

        // With no body there is nothing to inflate, and the response is returned unchanged.
        if (response.body() != null) {
            // Inflates lazily while the caller reads the body.
            GzipSource source = new GzipSource(response.body().source());
            Headers headers = response.headers().newBuilder()
                    .removeAll("Content-Encoding")
                    .removeAll("Content-Length")
                    .removeAll("x-amz-meta-content-encoding")
                    .build();
            unzippedResponse = response.newBuilder()
                    .headers(headers)
                    .body(new RealResponseBody(headers, Okio.buffer(source)))
                    .build();
        }
        return unzippedResponse;
    }
}
