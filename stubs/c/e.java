// Stand-in for a renamed class of an HTTP client library: one call of a request. It hands on to
// okhttp3.Call.
package c;

import java.io.IOException;

public final class e {

    private final okhttp3.Call call;

    e(okhttp3.Call call) {
        this.call = call;
    }

    public y a() throws IOException {
        return new y(call.execute());
    }
}
