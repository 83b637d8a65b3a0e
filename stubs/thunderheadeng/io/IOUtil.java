// Stand-in for Thunderhead's shared library class thunderheadeng.io.IOUtil: reading binary data written
// in the byte order of the PCs the files come from (little-endian).
package thunderheadeng.io;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IOUtil {
	private IOUtil() {
	}

	/**
	 * Reads numbers from the stream in the native (little-endian) byte order;
	 * the result is {@link Closeable}, closing the stream.
	 */
	public static DataInput constructNativeDataInput(InputStream is) {
		return new LEDataInput(is);
	}

	/** A DataInput of little-endian numbers. */
	private static final class LEDataInput implements DataInput, Closeable {
		private final DataInputStream d_in;

		LEDataInput(InputStream is) {
			d_in = new DataInputStream(is);
		}

		@Override
		public void readFully(byte[] b) throws IOException {
			d_in.readFully(b);
		}

		@Override
		public void readFully(byte[] b, int off, int len) throws IOException {
			d_in.readFully(b, off, len);
		}

		@Override
		public int skipBytes(int n) throws IOException {
			return d_in.skipBytes(n);
		}

		@Override
		public boolean readBoolean() throws IOException {
			return d_in.readBoolean();
		}

		@Override
		public byte readByte() throws IOException {
			return d_in.readByte();
		}

		@Override
		public int readUnsignedByte() throws IOException {
			return d_in.readUnsignedByte();
		}

		@Override
		public short readShort() throws IOException {
			return Short.reverseBytes(d_in.readShort());
		}

		@Override
		public int readUnsignedShort() throws IOException {
			return readShort() & 0xFFFF;
		}

		@Override
		public char readChar() throws IOException {
			return Character.reverseBytes(d_in.readChar());
		}

		@Override
		public int readInt() throws IOException {
			return Integer.reverseBytes(d_in.readInt());
		}

		@Override
		public long readLong() throws IOException {
			return Long.reverseBytes(d_in.readLong());
		}

		@Override
		public float readFloat() throws IOException {
			return Float.intBitsToFloat(readInt());
		}

		@Override
		public double readDouble() throws IOException {
			return Double.longBitsToDouble(readLong());
		}

		@Override
		public String readLine() throws IOException {
			StringBuilder line = new StringBuilder();
			int c;
			while ((c = d_in.read()) != -1 && c != '\n')
				if (c != '\r')
					line.append((char) c);
			return c == -1 && line.length() == 0 ? null : line.toString();
		}

		@Override
		public String readUTF() throws IOException {
			return d_in.readUTF();
		}

		@Override
		public void close() throws IOException {
			d_in.close();
		}
	}
}
