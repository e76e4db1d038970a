// Stand-in for a renamed class of an HTTP client library: a response and its builder. It hands on
// to okhttp3.Response.
package c;

public final class y {

    final okhttp3.Response response;

    y(okhttp3.Response response) {
        this.response = response;
    }

    public int b() {
        return response.code();
    }

    public String a(String name) {
        return response.header(name);
    }

    public p e() {
        return new p(response.headers());
    }

    public z f() {
        okhttp3.ResponseBody body = response.body();
        return body == null ? null : new z(body);
    }

    public a_2 g() {
        return new a_2(response.newBuilder());
    }

    public static final class a_2 {

        private final okhttp3.Response.Builder builder;

        private a_2(okhttp3.Response.Builder builder) {
            this.builder = builder;
        }

        public a_2 a(p headers) {
            builder.headers(headers.headers);
            return this;
        }

        public a_2 a(z body) {
            builder.body(body.body);
            return this;
        }

        public y a() {
            return new y(builder.build());
        }
    }
}
