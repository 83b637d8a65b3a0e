// Stand-in for the native 3D renderer bridge: a stream of values sent to, and
// read back from, the native renderer; nothing is drawn.
package thunderheadeng.io.nativexfer;

import java.util.Collection;

import thunderheadeng.util.Keyable;

public interface INativeStream {
	/** Writes the key of the object (0 for null). */
	void write(Keyable obj);
	void write(Keyable... objects);
	void write(Collection<? extends Keyable> objects);

	void writeBoolean(boolean data);
	void writeBooleans(boolean... booleans);
	void writeByte(byte data);
	void writeBytes(byte... bytes);
	void writeShort(short data);
	void writeShorts(short... shorts);
	void writeLong(long data);
	void writeLongs(long... longs);
	void writeChar(char c);
	void writeChars(char... chars);
	void writeInt(int data);
	void writeInts(int... ints);
	void writeFloat(float data);
	void writeFloats(float... floats);
	void writeDouble(double data);
	void writeDoubles(double... doubles);
	void writeString(String strVal);
	void writeStrings(String... strings);
	void writeObject(Object o);
	void writeObjects(Object... objects);

	/** Reads a key and returns the live object that has it. */
	Keyable read();
	void read(Keyable... destination);
	void read(int numElements, Collection<Keyable> destination);

	boolean readBoolean();
	void readBooleans(boolean[] destination);
	byte readByte();
	void readBytes(byte[] destination);
	short readShort();
	void readShorts(short[] destination);
	long readLong();
	void readLongs(long[] destination);
	char readChar();
	void readChars(char[] destination);
	int readInt();
	void readInts(int[] destination);
	float readFloat();
	void readFloats(float[] destination);
	double readDouble();
	void readDoubles(double[] destination);
	String readString();
	void readStrings(String[] destination);
}
