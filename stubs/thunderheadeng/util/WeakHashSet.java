// Stand-in for Thunderhead's shared library class thunderheadeng.util.WeakHashSet:
// a set that does not keep its elements from being garbage collected.
package thunderheadeng.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.WeakHashMap;

public class WeakHashSet<E> extends AbstractSet<E> {
	private final WeakHashMap<E, Boolean> d_map = new WeakHashMap<E, Boolean>();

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
