/*
 * Receives a stream's headers, MIME type, length and body, plus begin and end notifications.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

interface StreamCallback {
    void onStream(Hashtable headers, String mimeType, long length, InputStream inputStream) throws IOException;

    void onBegin();

    void onEnd();
}
