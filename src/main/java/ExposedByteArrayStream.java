import java.io.ByteArrayOutputStream;

final class ExposedByteArrayStream extends ByteArrayOutputStream {

	public ExposedByteArrayStream(int size) {
		super(size);
	}

	// Hands out the buffer itself; only the first size() bytes are written.
	public final byte[] getBytes() {
		return this.buf;
	}
}
