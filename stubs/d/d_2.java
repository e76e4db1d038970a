// Stand-in for a renamed class of an I/O library: a buffered sink. It hands on to okio.BufferedSink.
package d;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class d_2 {

    public final okio.BufferedSink sink;

    public d_2(okio.BufferedSink sink) {
        this.sink = sink;
    }

    public void close() {
        try {
            sink.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
