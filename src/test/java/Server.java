import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * The answers a licensed server gives, made by the test: the parts of a body, and a page
 * server on this machine that answers each request with the next page and keeps the request.
 */
public class Server implements Runnable {

    private final ServerSocket socket;
    public byte[][] pages;
    public final Vector requests = new Vector();

    public Server() throws IOException {
        // Port 0 takes any free port on the loopback address. url() reports the port actually
        // bound.
        socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(this).start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    public void run() {
        // i counts connections: the i-th request gets pages[i]. pages must be set before the first
        // request and hold a page for every request expected.
        for (int i = 0; ; i++) {
            try {
                Socket client = socket.accept();
                DataInputStream in = new DataInputStream(client.getInputStream());
                StringBuffer request = new StringBuffer();
                int length = 0;
                // The headers end at the first empty line.
                for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                    request.append(line).append('\n');
                    // The match ignores case. "content-length:" is 15 characters, so substring(15)
                    // is the value.
                    if (line.toLowerCase().startsWith("content-length:"))
                        length = Integer.parseInt(line.substring(15).trim());
                }
                // With no Content-Length header the body is empty.
                byte[] body = new byte[length];
                in.readFully(body);
                // Each header line ends with a newline and the body follows, so a POST's body
                // comes after the last newline.
                requests.addElement(request.append(new String(body)).toString());
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                        + pages[i].length + "\r\n\r\n").getBytes());
                out.write(pages[i]);
                client.close();
            } catch (IOException e) {
                // Any I/O error, including the socket being closed, ends the thread.
                return;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuffer line = new StringBuffer();
        // A line ends at a newline or at the end of the stream. Carriage returns are dropped, so
        // both CRLF and LF work.
        for (int c = in.read(); c != '\n' && c != -1; c = in.read())
            if (c != '\r')
                line.append((char) c);
        return line.toString();
    }

    /** Appends a part: its headers as name, value pairs, its content type and its bytes. */
    public static void part(DataOutputStream out, String[] headers, String type, byte[] data) throws IOException {
        // headers alternates name and value, so its length must be even.
        for (int i = 0; i < headers.length; i += 2) {
            out.writeUTF(headers[i]);
            out.writeUTF(headers[i + 1]);
        }
        // An empty name ends the headers. The type, an 8-byte length and the bytes follow.
        out.writeUTF("");
        out.writeUTF(type);
        out.writeLong(data.length);
        out.write(data);
    }

    /** Strings as written by DataOutputStream.writeUTF, each after its record type when one is given. */
    public static byte[] records(String[] fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < fields.length; i++) {
            // A two-character field that starts with '#' becomes a single byte holding its second
            // character. For example, "#t" writes the byte 't'.
            if (fields[i].length() == 2 && fields[i].charAt(0) == '#')
                out.writeByte(fields[i].charAt(1));
            else
                out.writeUTF(fields[i]);
        }
        return bytes.toByteArray();
    }
}
