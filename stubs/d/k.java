// Stand-in for a renamed class of an I/O library: a source that inflates gzipped data. It hands on
// to okio.GzipSource.
package d;

public final class k {

    final okio.GzipSource source;

    public k(e source) {
        this.source = new okio.GzipSource(source.source);
    }
}
