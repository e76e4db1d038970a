// Stand-in for a renamed class of an HTTP client library: a response body read from a source, typed
// and sized by the response's headers. It hands on to okhttp3.ResponseBody.
package c.a.b;

import c.p;
import c.z;

public final class k extends z {

    public k(p headers, d.e source) {
        super(okhttp3.ResponseBody.create(contentType(headers), contentLength(headers), source.source));
    }

    private static okhttp3.MediaType contentType(p headers) {
        String contentType = headers.a("Content-Type");
        return contentType == null ? null : okhttp3.MediaType.parse(contentType);
    }

    private static long contentLength(p headers) {
        String contentLength = headers.a("Content-Length");
        return contentLength == null ? -1 : Long.parseLong(contentLength);
    }
}
