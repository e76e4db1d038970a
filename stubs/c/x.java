// Stand-in for a renamed class of an HTTP client library: a request body. It hands on to
// okhttp3.RequestBody.
package c;

import java.io.IOException;
import java.io.UncheckedIOException;

public abstract class x {

    public abstract s a();

    public long b() {
        return -1;
    }

    public abstract void a(d.d_2 sink);

    public static x a(final s contentType, String content) {
        final okhttp3.RequestBody body = okhttp3.RequestBody.create(contentType.mediaType, content);
        return new x() {
            @Override
            public s a() {
                return contentType;
            }

            @Override
            public long b() {
                try {
                    return body.contentLength();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public void a(d.d_2 sink) {
                try {
                    body.writeTo(sink.sink);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    /** What okhttp3 sends for a body of this type. */
    static final class Adapter extends okhttp3.RequestBody {

        final x body;

        Adapter(x body) {
            this.body = body;
        }

        @Override
        public okhttp3.MediaType contentType() {
            return body.a().mediaType;
        }

        @Override
        public long contentLength() {
            return body.b();
        }

        @Override
        public void writeTo(okio.BufferedSink sink) throws IOException {
            try {
                body.a(new d.d_2(sink));
            } catch (UncheckedIOException e) {
                throw e.getCause();
            }
        }
    }
}
