// Stand-in for a renamed class of an HTTP client library: a media type. It hands on to
// okhttp3.MediaType.
package c;

public final class s {

    final okhttp3.MediaType mediaType;

    private s(okhttp3.MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public static s a(String string) {
        return new s(okhttp3.MediaType.get(string));
    }
}
