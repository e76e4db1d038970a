// Stand-in for a renamed class of an HTTP client library: an interceptor and its chain. It hands
// on to okhttp3.Interceptor.
package c;

import java.io.IOException;

public interface r {

    y a(a_2 chain) throws IOException;

    final class a_2 {

        private final okhttp3.Interceptor.Chain chain;

        a_2(okhttp3.Interceptor.Chain chain) {
            this.chain = chain;
        }

        public w a() {
            return new w(chain.request());
        }

        public y a(w request) throws IOException {
            return new y(chain.proceed(request.request));
        }
    }
}
