// Stand-in for a renamed class of an HTTP client library: a response body. It hands on to
// okhttp3.ResponseBody.
package c;

import java.io.IOException;

public class z {

    final okhttp3.ResponseBody body;

    protected z(okhttp3.ResponseBody body) {
        this.body = body;
    }

    public d.e d() {
        return new d.e(body.source());
    }

    public String f() throws IOException {
        return body.string();
    }
}
