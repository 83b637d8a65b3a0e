package eltabex.util;

/**
 * An object, or null, wrapped so that it is compared by identity: e.g. an
 * item of a combo box that offers "none" (null) beside model objects that may
 * equal each other.
 */
public final class RefWrapper<T> {
	public final T obj;

	public RefWrapper(T obj) {
		this.obj = obj;
	}

	/** Equal to a wrapper of the very same object. */
	@Override
	public boolean equals(Object o) {
		// Two wrappers of null are equal; wrappers of two distinct but equal objects are not.
		return o instanceof RefWrapper && ((RefWrapper<?>) o).obj == obj;
	}

	@Override
	public int hashCode() {
		// Agrees with the identity test in equals; null hashes to 0.
		return System.identityHashCode(obj);
	}

	@Override
	public String toString() {
		return String.valueOf(obj);
	}
}
