// Stand-in for a renamed class of an HTTP client library: a request and its builder. It hands on
// to okhttp3.Request.
package c;

public final class w {

    final okhttp3.Request request;

    w(okhttp3.Request request) {
        this.request = request;
    }

    public String a(String name) {
        return request.header(name);
    }

    public String b() {
        return request.method();
    }

    public x d() {
        okhttp3.RequestBody body = request.body();
        return body == null ? null : ((x.Adapter) body).body;
    }

    public a_2 e() {
        return new a_2(request.newBuilder());
    }

    public static final class a_2 {

        private final okhttp3.Request.Builder builder;

        public a_2() {
            this(new okhttp3.Request.Builder());
        }

        private a_2(okhttp3.Request.Builder builder) {
            this.builder = builder;
        }

        public a_2 a(p headers) {
            builder.headers(headers.headers);
            return this;
        }

        public a_2 a(String url) {
            builder.url(url);
            return this;
        }

        public a_2 a() {
            builder.get();
            return this;
        }

        public a_2 a(x body) {
            builder.post(new x.Adapter(body));
            return this;
        }

        public a_2 b(x body) {
            builder.put(new x.Adapter(body));
            return this;
        }

        public a_2 a(String name, String value) {
            builder.header(name, value);
            return this;
        }

        public a_2 a(String method, x body) {
            builder.method(method, new x.Adapter(body));
            return this;
        }

        public w c() {
            return new w(builder.build());
        }
    }
}
