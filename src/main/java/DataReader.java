/*
 * Reads big-endian 16-bit values from a byte array at a position set by seek, throwing IOException
 * rather than reading past the end or after close.
 */
import java.io.IOException;

/**
 * Big-endian reader over a byte array with an absolute seek.
 */
public class DataReader {
	private byte[] data;
	private int pos;

	public DataReader(byte[] data) {
		this.data = data;
	}

	public void seek(int offset) throws IOException {
		if (data == null || offset < 0 || offset > data.length) {
			throw new IOException("seek " + offset);
		}
		pos = offset;
	}

	public short readShort() throws IOException {
		if (data == null || pos + 2 > data.length) {
			throw new IOException("end of data");
		}
		// High byte first: bytes 0xFF, 0x01 give 0xFF01, which is -255 as a short.
		int value = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
		pos += 2;
		return (short) value;
	}

	public void close() {
		data = null;
	}
}
