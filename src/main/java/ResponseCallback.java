/*
 * Receives a response's status code, message, content type and body stream together in one call.
 */
import java.io.InputStream;

interface ResponseCallback {
    void onResponse(int status, String message, String contentType, InputStream stream);
}
