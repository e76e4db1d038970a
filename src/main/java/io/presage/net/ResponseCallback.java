/*
 * Receives ApiClient results: the body on HTTP 200, or a status code (-1 for I/O failure) and
 * message.
 */
package io.presage.net;

public interface ResponseCallback {
    public void onSuccess(String result);
    public void onError(int code, String message);
}
