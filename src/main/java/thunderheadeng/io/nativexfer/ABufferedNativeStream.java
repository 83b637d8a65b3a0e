package thunderheadeng.io.nativexfer;

import java.io.Flushable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import thunderheadeng.util.Keyable;
import thunderheadeng.util.KeyableObject;

/**
 * When sending object data to native data storage objects, ABufferedNativeStream
 * can be used to write the values to a temporary buffer before dispatching the
 * data in the stream to native functions to handle.<br><br>
 * 
 * Any function that can be invoked on a stream to alter native data should be
 * declared here as a <code>final</code> overload.
 */
public abstract class ABufferedNativeStream implements
    INativeStream, Flushable
{
    // +---------------------------------------------------------------------------+
    // |                       ABufferedNativeStream CONSTANTS                     |
    // +---------------------------------------------------------------------------+
    /**
     * How much default buffer capacity (in bytes) for reading and writing is
     * allocated for new streams. This is set to 1 MB by default.
     */
    public static final int DEFAULT_CAPACITY = 0x00100000;
    
    
    // +---------------------------------------------------------------------------+
    // |                       ABufferedNativeStream DATA                          |
    // +---------------------------------------------------------------------------+
    /** Handles all reading and writing to the buffer held in this stream. */
    private ByteBuffer            d_writeBuffer, d_readBuffer;
    /**
     * Makes sure that writers keep an exclusive lock on the buffer when they
     * are writing to parts of it.
     */
    private final ReentrantLock   d_bufferLock = new ReentrantLock();
    
    // flushing
    /**
     * Non-<code>null</code> if a task is scheduled on this stream that will
     * automatically flush in at most a set amount of time. <code>null</code>
     * if no such scheduled task exists.
     */
    private Timer                 d_flushTimer = null;
    
    // channel buffers
    /**
     * Keyables passed into {@link #write(Keyable)} will automatically be kept
     * in this list (therefore, all keyables that need to be written to the
     * stream have a strong reference somewhere so they are not cleared out
     * until the stream is actually flushed).
     */
    private final CustomList<Keyable> d_strongReferences = new CustomList<Keyable>(256 * 1024);
    /**
     * The number of strong references that have finished being processed.
     */
    private int                   d_numStrongRefsFinished = 0;
    
    
    // +---------------------------------------------------------------------------+
    // |                           ABufferedNativeStream METHODS                   |
    // +---------------------------------------------------------------------------+
    /**
     * Creates a new stream with a 1 MB writing and reading capacity.
     */
    public ABufferedNativeStream() { this(DEFAULT_CAPACITY, DEFAULT_CAPACITY); }
    /**
     * Creates a new stream with the passed capacity for writing and
     * reading.<br><br>
     * 
     * Note that <code>writeCapacity</code> and <code>readCapacity</code> don't
     * have to be the same size.
     * 
     * @param writeCapacity
     *        size in bytes of the buffer to use for writing
     * @param readCapacity
     *        size in bytes of the buffer to use for reading
     */
    public ABufferedNativeStream(int writeCapacity, int readCapacity)
    {
        // allocate direct buffers (and use them in native byte order so that we
        // can pass them straight to native code)
        d_writeBuffer = ByteBuffer.allocateDirect(writeCapacity).order(ByteOrder.nativeOrder());
        // The read buffer holds values sent back during dispatch. Both buffers use native byte
        // order so native code sees them in host layout.
        d_readBuffer  = ByteBuffer.allocateDirect(readCapacity).order(ByteOrder.nativeOrder());
    }

    /**
     * Allocates the passed number of bytes for using as the new write buffer
     * for this stream. If there is buffered data in the stream, this method
     * has no effect.
     * 
     * @param numBytes
     *        size in bytes of the buffer to use for writing
     * @return <code>true</code> if the stream was successfully resized, or
     *         <code>false</code> if the stream was unable to resize itself
     *         because it has buffered data
     */
    public boolean setWriteCapacity(int numBytes)
    {
        // the capacity can only change while there is no buffered data
        lockWriteBuffer();
        // The check and the swap happen under the lock, so no writer can add data between them.
        // The lock is reentrant, so this may also be called by a thread that already holds it.
        if (getWritePosition() != 0)
        {
            // Pending data would be lost with the old buffer, so the caller must flush first.
            unlockWriteBuffer();
            return false;
        }
        
        // allocate direct buffers (and use them in native byte order so that we
        // can pass them straight to native code)
        d_writeBuffer = ByteBuffer.allocateDirect(numBytes).order(ByteOrder.nativeOrder());
        // The old direct buffer is dropped, and its native memory goes only when it is garbage
        // collected. The new capacity must be at least 8 bytes, the largest single value
        // checkBuffer allows.
        unlockWriteBuffer();
        
        return true;
    }
    
    /**
     * Notifies this stream that during the process of using it to perform some
     * sequence of write operations, it is about to used several times for some
     * continuous block of writes and the buffer could possibly not be left in
     * a flushable state for a number of operations. This method <b>must</b> be
     * called prior to any write operation that will guarantee completion of a
     * writing sequence before there is another write sequence that could start
     * without it.
     */
    public void lockWriteBuffer() { d_bufferLock.lock(); }
    /**
     * Must be called once per lockWriteBuffer, on the same thread, or ReentrantLock throws
     * IllegalMonitorStateException.
     */
    public void unlockWriteBuffer() { d_bufferLock.unlock(); }
    
    /**
     * @return the location in the current buffer where the next byte of custom
     *         data will be written to
     */
    public final int getWritePosition() { return d_writeBuffer.position(); }
    
    // +---------------------------------------------------------------------------+
    // |                            MAKE IT FLOWS BABY!                            |
    // +---------------------------------------------------------------------------+
    @Override
    public final void write(Keyable obj)
    {
        // make sure that keyables are stored so that they live at least as long
        // as this stream and so that they can be marked off as having finished
        // processing when this stream is flushed
        d_strongReferences.add(obj);
        
        // The reference is kept until a flush clears finished ones. A null keyable is written as
        // key 0 and stored as a null entry. Every key takes 4 bytes.
        checkBuffer(4); d_writeBuffer.putInt(obj != null ? obj.getKey() : 0);
    }
    /**
     * Each element is checked separately, so a long array may be split across several dispatches;
     * only single values are never split.
     */
    @Override
    public final void write(Keyable... objects) { for (Keyable k : objects) write(k); }
    @Override
    public void write(Collection<? extends Keyable> objects)
    {
        // write each of the keyables in the collections
        for (Keyable k : objects)
        {
            write(k);
        }
    }
    
    /**
     * A boolean takes one byte, 1 for true and 0 for false; readBoolean treats any non-zero byte
     * as true.
     */
    @Override
    public final void writeBoolean(boolean data) { checkBuffer(1); d_writeBuffer.put(data ? (byte) 1 : 0); }
    @Override
    public final void writeBooleans(boolean... booleans) { for (boolean b : booleans) writeBoolean(b); }
    
    @Override
    public final void writeByte(byte data) { checkBuffer(1); d_writeBuffer.put(data); }
    @Override
    public final void writeBytes(byte... bytes) { for (byte b : bytes) writeByte(b); }
    
    @Override
    public final void writeShort(short data) { checkBuffer(2); d_writeBuffer.putShort(data); }
    @Override
    public final void writeShorts(short... shorts) { for (short s : shorts) writeShort(s); }
    
    @Override
    public final void writeLong(long data) { checkBuffer(8); d_writeBuffer.putLong(data); }
    @Override
    public final void writeLongs(long... longs) { for (long l : longs) writeLong(l); }
    
    /**
     * Chars are 2-byte UTF-16 code units, so characters outside the Basic Multilingual Plane take
     * two.
     */
    @Override
    public void writeChar(char c) { checkBuffer(2); d_writeBuffer.putChar(c); }
    @Override
    public void writeChars(char... chars) { for (char c : chars) writeChar(c); }
    
    @Override
    public final void writeInt(int data) { checkBuffer(4); d_writeBuffer.putInt(data); }
    @Override
    public final void writeInts(int... ints) { for (int i : ints) writeInt(i); }
    
    @Override
    public final void writeFloat(float data) { checkBuffer(4); d_writeBuffer.putFloat(data); }
    @Override
    public final void writeFloats(float... floats) { for (float f : floats) writeFloat(f); }
    
    @Override
    public final void writeDouble(double data) { checkBuffer(8); d_writeBuffer.putDouble(data); }
    @Override
    public final void writeDoubles(double... doubles) { for (double d : doubles) writeDouble(d); }
    
    @Override
    public void writeString(String strVal)
    {
        // communicating the string starts with an integer of the length
        if (strVal == null)
        {
            // null and "" are both written as length 0 and both read back as "".
            writeInt(0);
            return;
        }
        else
        {
            // The length counts UTF-16 units, each taking 2 bytes after the 4-byte prefix: "ab"
            // takes 4 + 2 + 2 = 8 bytes.
            writeInt(strVal.length());
        }
        
        // follow up with the actual string data
        int numChars = strVal.length();
        for (int i = 0; i < numChars; i++)
        {
            writeChar(strVal.charAt(i));
        }
    }
    @Override
    public void writeStrings(String... strings) { for (String str : strings) writeString(str); }
    
    @Override
    public void writeObject(Object o)
    {
        // properly handle null
        if (o == null)
        {
            // No type tag is written, so the reader must know the sequence of types. A null is the
            // 4-byte int 0, the same bytes as Integer 0 or a null keyable.
            writeInt(0);
        }
        
        // find the right fitting writing method for the type
        else if (o instanceof Byte)
        {
            writeByte((Byte) o);
        }
        else if (o instanceof byte[])
        {
            // Arrays carry no length prefix, unlike strings, so the reader must know the count.
            writeBytes((byte[]) o);
        }
        else if (o instanceof Short)
        {
            writeShort((Short) o);
        }
        else if (o instanceof short[])
        {
            writeShorts((short[]) o);
        }
        else if (o instanceof Long)
        {
            writeLong((Long) o);
        }
        else if (o instanceof long[])
        {
            writeLongs((long[]) o);
        }
        else if (o instanceof Boolean)
        {
            writeBoolean((Boolean) o);
        }
        else if (o instanceof boolean[])
        {
            writeBooleans((boolean[]) o);
        }
        else if (o instanceof Character)
        {
            writeChar((Character) o);
        }
        else if (o instanceof char[])
        {
            writeChars((char[]) o);
        }
        else if (o instanceof Integer)
        {
            writeInt((Integer) o);
        }
        else if (o instanceof int[])
        {
            writeInts((int[]) o);
        }
        else if (o instanceof Float)
        {
            writeFloat((Float) o);
        }
        else if (o instanceof float[])
        {
            writeFloats((float[]) o);
        }
        else if (o instanceof Double)
        {
            writeDouble((Double) o);
        }
        else if (o instanceof double[])
        {
            writeDoubles((double[]) o);
        }
        else if (o instanceof Keyable)
        {
            write((Keyable) o);
        }
        else if (o instanceof Keyable[])
        {
            // Keyable[] and String[] must stay ahead of Object[] so their elements go through the
            // typed writers.
            write((Keyable[]) o);
        }
        else if (o instanceof String)
        {
            writeString((String) o);
        }
        else if (o instanceof String[])
        {
            writeStrings((String[]) o);
        }
        else if (o instanceof Object[])
        {
            writeObjects((Object[]) o);
        }
        
        // unrecognized type!
        else
        {
            // When assertions are disabled, an unknown type writes nothing.
            assert false : "ABufferedNativeStream.writeObject failed: didn't recognize object type, " + o.getClass();
        }
    }
    @Override
    public void writeObjects(Object... objects)
    {
        for (Object o : objects)
        {
            writeObject(o);
        }
    }
    
    // +---------------------------------------------------------------------------+
    // |                                READ THAT STREAM                           |
    // +---------------------------------------------------------------------------+
    @Override
    public Keyable read()
    {
        // read the 4-byte key
        int key = d_readBuffer.getInt();
        
        // return the keyable object that corresponds to this key from the
        // global key generator
        return KeyableObject.KEY_GENERATOR.get(key);
    }
    /**
     * Each element is one 4-byte key resolved through KeyableObject.KEY_GENERATOR.
     */
    @Override
    public void read(Keyable... destination)
    {
        for (int i = 0; i < destination.length; i++)
        {
            destination[i] = read();
        }
    }
    @Override
    public void read(int numElements, Collection<Keyable> destination)
    {
        // read in all of the specified keyables into the passed collection
        for (int i = 0; i < numElements; i++)
        {
            destination.add(read());
        }
    }
    /**
     * All reads come from d_readBuffer, which dispatch fills and forceFlush rewinds to 0; reading
     * past its limit throws BufferUnderflowException.
     */
    @Override
    public boolean readBoolean() { return (d_readBuffer.get() != 0); }
    @Override
    public void readBooleans(boolean[] destination)
    {
        // fill the array with bytes, converting 0 to false and anything else to true
        for (int i = 0; i < destination.length; i++)
        {
            destination[i] = (d_readBuffer.get() != 0);
        }
    }
    @Override
    public byte readByte() { return d_readBuffer.get(); }
    /**
     * A bulk get throws BufferUnderflowException and reads nothing if fewer bytes than the array
     * length remain.
     */
    @Override
    public void readBytes(byte[] destination) { d_readBuffer.get(destination, 0, destination.length); }
    @Override
    public short readShort() { return d_readBuffer.getShort(); }
    @Override
    public void readShorts(short[] destination)
    {
        // fill the array with values from the read buffer
        for (int i = 0; i < destination.length; i++)
        {
            destination[i] = d_readBuffer.getShort();
        }
    }
    @Override
    public long readLong() { return d_readBuffer.getLong(); }
    @Override
    public void readLongs(long[] destination)
    {
        // fill the array with values from the read buffer
        for (int i = 0; i < destination.length; i++)
        {
            destination[i] = d_readBuffer.getLong();
        }
    }
    @Override
    public char readChar() { return d_readBuffer.getChar(); }
    @Override
    public void readChars(char[] destination)
    {
        // fill the array with values from the read buffer
        for (int i = 0; i < destination.length; i++)
        {
            destination[i] = d_readBuffer.getChar();
        }
    }
    @Override
    public int readInt() { return d_readBuffer.getInt(); }
    @Override
    public void readInts(int[] destination)
    {
        // fill the array with values from the read buffer
        for (int i = 0; i < destination.length; i++)
        {
            destination[i] = d_readBuffer.getInt();
        }
    }
    @Override
    public float readFloat() { return d_readBuffer.getFloat(); }
    @Override
    public void readFloats(float[] destination)
    {
        // fill the array with values from the read buffer
        for (int i = 0; i < destination.length; i++)
        {
            destination[i] = d_readBuffer.getFloat();
        }
    }
    @Override
    public double readDouble() { return d_readBuffer.getDouble(); }
    @Override
    public void readDoubles(double[] destination)
    {
        // fill the array with values from the read buffer
        for (int i = 0; i < destination.length; i++)
        {
            destination[i] = d_readBuffer.getDouble();
        }
    }
    /**
     * Reads in the specified number of doubles from the stream.
     * 
     * @param numElements
     *        how many doubles should be read from the stream
     * @return a new double array containing the doubles in the stream
     */
    public double[] readDoubles(int numElements)
    {
        // A negative count throws NegativeArraySizeException.
        double[] destination = new double[numElements];
        readDoubles(destination);
        return destination;
    }
    @Override
    public String readString()
    {
        // read the number of characters that are in the string
        int strSize = readInt();
        
        // read in all of the data that makes up the string
        char[] charData = new char[strSize];
        // A length of 0 gives ""; a negative length read from the buffer throws
        // NegativeArraySizeException before the loop.
        for (int i = 0; i < strSize; i++)
        {
            charData[i] = readChar();
        }
        
        // turn the character data of the string into an actual string value
        return new String(charData);
    }
    @Override
    public void readStrings(String[] destination)
    {
        for (int i = 0; i < destination.length; i++)
        {
            destination[i] = readString();
        }
    }
    
    
    // +---------------------------------------------------------------------------+
    // |                        INTERNAL BUFFER MANAGEMENT                         |
    // +---------------------------------------------------------------------------+
    /**
     * Called before writing a series of bytes to the buffer. If writing the
     * requested number of bytes into the buffer would overflow the buffer, a
     * flush is issued.
     * 
     * @param maxNumBytes
     *        the maximum number of bytes that will be written to the buffer by
     *        the calling method
     */
    private final void checkBuffer(int maxNumBytes)
    {
        // the requested chunk of data must be able to fit in the allocated
        // buffer at all
        assert maxNumBytes <= d_writeBuffer.capacity();
        
        // if space is needed, start flushing
        if (maxNumBytes > d_writeBuffer.remaining())
        {
            // Flushing before the put keeps any single value from straddling two dispatches.
            // forceFlush takes no lock here, so an automatic flush runs under whatever lock the
            // writer holds. With assertions off, a capacity smaller than the value makes the
            // following put throw BufferOverflowException.
            forceFlush();
        }
    }
    
    /**
     * This must be called when all strong references have been sent out to be
     * processed asynchronously and no longer matter to the strong forever
     * strong reference cache.
     */
    protected void markStrongRefsFinished()
    { d_numStrongRefsFinished = d_strongReferences.size(); }
    /**
     * Removes any strong references from this object that have finished
     * processing by any side effect that comes about from flushing those
     * references.
     */
    private void clearFinishedStrongRefs()
    {
        // whether or not there are any strong references that can be cleared is
        // dependent upon whether or not there will be any of them left once
        // the finished refs are taken care of
        int refsLeft = d_strongReferences.size() - d_numStrongRefsFinished;
        // Example: with 10 references of which 6 are finished, this removes indices 0 to 5, keeps
        // 4 and sets the count to 4. Those 4 are then dropped at the next clear unless
        // markStrongRefsFinished is called again.
        if (refsLeft == 0)
        {
            d_strongReferences.clear();
        }
        else
        {
            d_strongReferences.removeRange(0, d_numStrongRefsFinished);
        }
        
        // only the strong references that were currently processing have
        // been finished
        d_numStrongRefsFinished = refsLeft;
    }
    
    /* (non-Javadoc)
     * @see java.io.Flushable#flush()
     */
    @Override
    public void flush()
    {
        // forceFlush does not lock itself; going through here keeps a flush from interleaving with
        // a locked write sequence.
        lockWriteBuffer();
        forceFlush();
        unlockWriteBuffer();
    }
    /** Flushes the write buffer without checking for enough space in the buffer. */
    protected final void forceFlush()
    {
        // if there is no data to flush, quit flushing
        cancelScheduledFlush();
        // The scheduled flush is cancelled above even when there is nothing to send.
        if (d_writeBuffer.position() == 0)
        {
            return;
        }
        
        // dispatch the write buffer and make any strong references to any
        // objects that are acting in this stream eligable for garbage
        // collection
        dispatch(d_writeBuffer, d_readBuffer);
        // References are cleared only after dispatch returns, so the keyed objects stay reachable
        // while the data is being handled.
        clearFinishedStrongRefs();
        // Both rewinds happen after dispatch, as its contract states; the next reads start at the
        // first value it placed in the read buffer.
        d_writeBuffer.position(0);
        d_readBuffer.position(0);
    }
    
    /**
     * Dispatches the data written to the passed <code>data</code> buffer.
     * When this is called, <code>data.position()</code> marks the end of the
     * data that needs to be flushed. Both buffers have their positions reset
     * to <code>0</code> after this returns.
     * 
     * @param data       the buffer holding data that needs to be flushed
     * @param reusePipe  the buffer that values read back from this stream
     *                   are taken from
     */
    protected abstract void dispatch(ByteBuffer data, ByteBuffer reusePipe);
    
    /**
     * Sets this stream to be scheduled to flush itself after
     * <code>numMillis</code> milliseconds.<br><br>
     * 
     * If a task is already scheduled on this stream when this method is called,
     * this method does nothing.<br><br>
     * 
     * The task setup with this method will be automatically cleared as soon as
     * the stream is flushed (regardless of the reason why the stream was flushed).
     * 
     * @param numMillis
     *    number of milliseconds in the future from the time this method gets
     *    called that the stream will be flushed
     */
    public final synchronized void scheduleFlush(long numMillis)
    {
        // Uses the object monitor rather than d_bufferLock. Each schedule starts a new Timer
        // thread. A call while one is pending keeps the earlier deadline, even if the new one is
        // sooner.
        if (d_flushTimer == null)
        {
            d_flushTimer = new Timer();
            d_flushTimer.schedule(new FlushTask(), numMillis);
        }
    }

    /**
     * Cancels/drops any scheduled flushing tasks on this stream.
     */
    public final synchronized void cancelScheduledFlush()
    {
        if (d_flushTimer != null)
        {
            // Timer.cancel discards pending tasks and lets its thread end; a task already running
            // finishes.
            d_flushTimer.cancel();
            d_flushTimer = null;
        }
    }
    
    
    // +---------------------------------------------------------------------------+
    // |                        THE SCHEDULED FLUSH TASK                           |
    // +---------------------------------------------------------------------------+
    /**
     * This task is created by {@link ABufferedNativeStream#scheduleFlush(long)}.
     * When the time comes to actually flush the stream, this task does exactly
     * that, and drops the reference to its timer.
     */
    private final class FlushTask extends TimerTask
    {
        /* (non-Javadoc)
         * @see java.util.TimerTask#run()
         */
        @Override
        public void run()
        {
            // drop the reference to this task and flush the stream now that
            // its timer has elapsed
            cancelScheduledFlush();
            
            // The lock is taken on the timer thread, so the flush waits for any writer holding it
            // and never cuts into a locked write sequence.
            ABufferedNativeStream.this.lockWriteBuffer();
            forceFlush();
            ABufferedNativeStream.this.unlockWriteBuffer();
        }
    }
    
    
    // +---------------------------------------------------------------------------+
    // |                              CLASS CustomList                             |
    // +---------------------------------------------------------------------------+
    /**
     * List implementation that makes {@link #removeRange(int, int)} visible to
     * clients of it.
     * 
     * @param <T> [template] the kind of element contained in the list
     */
    private static class CustomList<T> extends ArrayList<T>
    {
        // +-----------------------------------------------------------------------+
        // |                         CONSTRUCTION DATA                             |
        // +-----------------------------------------------------------------------+
        private static final long serialVersionUID = -5364222441192552349L;
        
        
        // +-----------------------------------------------------------------------+
        // |                      DIRECT PUBLIC FIELD ACCESS                       |
        // +-----------------------------------------------------------------------+
        /**
         * Makes removing a range of indices from a list visible.
         */
        @Override
        public void removeRange(int fromIndex, int toIndex) { super.removeRange(fromIndex, toIndex); }
        
        
        // +-----------------------------------------------------------------------+
        // |                             CLASS METHODS                             |
        // +-----------------------------------------------------------------------+
        /**
         * Creates a new list with the specified initial capacity.
         */
        public CustomList(int initialCapacity) { super(initialCapacity); }
    }
}
