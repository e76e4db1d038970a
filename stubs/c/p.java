// Stand-in for a renamed class of an HTTP client library: a set of request or response headers.
// It hands on to okhttp3.Headers.
package c;

import java.util.Set;

public final class p {

    final okhttp3.Headers headers;

    p(okhttp3.Headers headers) {
        this.headers = headers;
    }

    public a_2 c() {
        return new a_2(headers.newBuilder());
    }

    public Set<String> b() {
        return headers.names();
    }

    public String a(String name) {
        return headers.get(name);
    }

    public static final class a_2 {

        private final okhttp3.Headers.Builder builder;

        public a_2() {
            this(new okhttp3.Headers.Builder());
        }

        a_2(okhttp3.Headers.Builder builder) {
            this.builder = builder;
        }

        public a_2 a(String name, String value) {
            builder.add(name, value);
            return this;
        }

        public a_2 b(String name) {
            builder.removeAll(name);
            return this;
        }

        public p a() {
            return new p(builder.build());
        }
    }
}
