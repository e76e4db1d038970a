// Stand-in for a renamed class of an I/O library: a buffered source. It hands on to
// okio.BufferedSource.
package d;

public final class e {

    public final okio.BufferedSource source;

    public e(okio.BufferedSource source) {
        this.source = source;
    }
}
