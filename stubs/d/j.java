// Stand-in for a renamed class of an I/O library: a sink that gzips what it is given. It hands on
// to okio.GzipSink.
package d;

public final class j {

    final okio.GzipSink sink;

    public j(d_2 sink) {
        this.sink = new okio.GzipSink(sink.sink);
    }
}
