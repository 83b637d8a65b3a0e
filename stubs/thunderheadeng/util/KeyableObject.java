// Stand-in for Thunderhead's shared library class thunderheadeng.util.KeyableObject:
// an object that takes a fresh key from the global key generator when made,
// cloned or read back, and can be found again by that key.
package thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class KeyableObject implements Keyable, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** Hands out the keys and finds the live object of a key. */
	public static final KeyGenerator KEY_GENERATOR = new KeyGenerator();

	private transient int d_key;

	public KeyableObject() {
		d_key = KEY_GENERATOR.register(this);
	}

	@Override
	public int getKey() {
		return d_key;
	}

	/** A copy of this object with a key of its own. */
	@Override
	public Object clone() {
		try {
			KeyableObject copy = (KeyableObject) super.clone();
			copy.d_key = KEY_GENERATOR.register(copy);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_key = KEY_GENERATOR.register(this);
	}

	/**
	 * Gives out increasing keys, starting at 1, and keeps a weak reference to
	 * each keyed object so that it can be looked up while it lives.
	 */
	public static final class KeyGenerator {
		private final AtomicInteger d_lastKey = new AtomicInteger();
		private final Map<Integer, KeyRef> d_objects = new ConcurrentHashMap<Integer, KeyRef>();
		private final ReferenceQueue<Keyable> d_cleared = new ReferenceQueue<Keyable>();

		private KeyGenerator() {
		}

		int register(Keyable obj) {
			// forget the objects that have been collected
			for (KeyRef ref = (KeyRef) d_cleared.poll(); ref != null; ref = (KeyRef) d_cleared.poll())
				d_objects.remove(ref.d_key);

			int key = d_lastKey.incrementAndGet();
			d_objects.put(key, new KeyRef(obj, key, d_cleared));
			return key;
		}

		/** The live object with the key, or null if there is none. */
		public Keyable get(int key) {
			KeyRef ref = d_objects.get(key);
			return ref == null ? null : ref.get();
		}
	}

	private static final class KeyRef extends WeakReference<Keyable> {
		private final int d_key;

		KeyRef(Keyable obj, int key, ReferenceQueue<Keyable> queue) {
			super(obj, queue);
			d_key = key;
		}
	}
}
