/**
 * Converts a signed byte to its unsigned value, 0 to 255.
 */
public final class ByteUtils {

	public static int toUnsigned (byte a) {
		// Negative bytes wrap upward, so -1 gives 255 and -128 gives 128.
		if (a < 0) return 256+a;
		return a;
	}

}
