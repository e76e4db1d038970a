// Stand-in for a renamed class of an HTTP client library: the client and its builder. It hands on
// to okhttp3.OkHttpClient.
package c;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public final class t {

    private final okhttp3.OkHttpClient client;

    private t(okhttp3.OkHttpClient client) {
        this.client = client;
    }

    public e a(w request) {
        return new e(client.newCall(request.request));
    }

    public a_2 x() {
        return new a_2(client.newBuilder());
    }

    public static final class a_2 {

        private final okhttp3.OkHttpClient.Builder builder;

        public a_2() {
            this(new okhttp3.OkHttpClient.Builder());
        }

        private a_2(okhttp3.OkHttpClient.Builder builder) {
            this.builder = builder;
        }

        public a_2 a(final r interceptor) {
            builder.addInterceptor(new okhttp3.Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    return interceptor.a(new r.a_2(chain)).response;
                }
            });
            return this;
        }

        public a_2 a(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public t b() {
            return new t(builder.build());
        }
    }
}
