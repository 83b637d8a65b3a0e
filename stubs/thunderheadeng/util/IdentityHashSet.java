// Stand-in for Thunderhead's shared library class thunderheadeng.util.IdentityHashSet:
// a set that compares its elements by identity; it can be serialized with them.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

public class IdentityHashSet<E> extends AbstractSet<E> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final IdentityHashMap<E, Boolean> d_map;

	public IdentityHashSet() {
		d_map = new IdentityHashMap<E, Boolean>();
	}

	public IdentityHashSet(int expectedSize) {
		d_map = new IdentityHashMap<E, Boolean>(expectedSize);
	}

	public IdentityHashSet(Collection<? extends E> c) {
		d_map = new IdentityHashMap<E, Boolean>(Math.max(c.size(), 2));
		addAll(c);
	}

	@Override
	public boolean add(E e) {
		return d_map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object o) {
		return d_map.remove(o) != null;
	}

	@Override
	public boolean contains(Object o) {
		return d_map.containsKey(o);
	}

	@Override
	public Iterator<E> iterator() {
		return d_map.keySet().iterator();
	}

	@Override
	public int size() {
		return d_map.size();
	}
}
