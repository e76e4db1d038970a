// Stand-in for a renamed class of an I/O library: makes the buffered forms of a sink and a source.
// It hands on to okio.Okio.
package d;

public final class m {

    private m() {
    }

    public static d_2 a(j sink) {
        return new d_2(okio.Okio.buffer(sink.sink));
    }

    public static e a(k source) {
        return new e(okio.Okio.buffer(source.source));
    }
}
