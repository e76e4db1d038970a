package io.presage.net;

import c.p;
import c.r;
import c.s;
import c.w;
import c.x;
import c.y;

import d.k;
import d.m;

import io.presage.logging.PresageLog;

import java.io.IOException;

/**
 * Compresses request bodies with gzip and inflates responses whose S3-style metadata header says
 * gzip.
 */
final class GzipInterceptor implements r {
    public static final String TAG = GzipInterceptor.class.getSimpleName();
    @Override
    public y a(r.a_2 chain) throws IOException {
        w originalRequest = chain.a();
        // Bodiless requests and ones already carrying an encoding are passed through uncompressed.
        if (originalRequest.d() == null || originalRequest.a("Content-Encoding") != null) {
            y result = chain.a(originalRequest);
            // The plain Content-Encoding header is not checked here; only the x-amz metadata
            // header triggers decompression.
            if (result.a("x-amz-meta-content-encoding") != null && result.a("x-amz-meta-content-encoding").equalsIgnoreCase("gzip")) {
                return gunzipResponse(result);
            }
            return result;
        }

        w compressedRequest = originalRequest.e()
                .a("Content-Encoding", "gzip")
                .a(originalRequest.b(), gzipRequestBody(originalRequest.d()))
                .c();
        PresageLog.debug(TAG, ""+compressedRequest);
        y zippedResponse =  chain.a(compressedRequest);

        if (zippedResponse.a("x-amz-meta-content-encoding") != null && zippedResponse.a("x-amz-meta-content-encoding").equalsIgnoreCase("gzip")) {
            return gunzipResponse(zippedResponse);
        }
        else {
            return zippedResponse;
        }


    }

    private x gzipRequestBody(final x body) {

        return new x() {
            @Override
            public s a() {
                return body.a();
            }

            @Override
            public long b() {

                // Unknown length makes the body be sent chunked, since the size is only known
                // after compressing.
                return -1; // We don't know the compressed length in advance!
            }

            @Override
            public void a(d.d_2 sink) {
                d.d_2 gzipSink = m.a(new d.j(sink));
                body.a(gzipSink);
                // Closing writes the gzip trailer; without it the server receives a truncated
                // stream.
                gzipSink.close();
            }
        };
    }

    // Replaces the body with a decompressing one and drops the encoding and length headers
    private y gunzipResponse(y response) {
        y unzippedResponse = response;

        if (response.f() != null) {
            k source = new k(response.f().d());
            // The stale headers are removed because they describe the compressed bytes, not the
            // inflated body.
            p headers = response.e().c()
                    .b("Content-Encoding")
                    .b("Content-Length")
                    .b("x-amz-meta-content-encoding")
                    .a();
            unzippedResponse = response.g()
                    .a(headers)
                    .a(new c.a.b.k(headers, m.a(source)))
                    .a();
        }
        return unzippedResponse;
    }
}
