// Stand-in for Thunderhead's shared library class thunderheadeng.util.ListMap:
// a small map kept as a list of entries, in insertion order, for maps of a few keys.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class ListMap<K, V> extends AbstractMap<K, V> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<SimpleEntry<K, V>> d_entries = new ArrayList<SimpleEntry<K, V>>();

	public ListMap() {
	}

	private SimpleEntry<K, V> find(Object key) {
		for (SimpleEntry<K, V> e : d_entries) {
			if (theUtil.equal(key, e.getKey()))
				return e;
		}
		return null;
	}

	@Override
	public V put(K key, V value) {
		SimpleEntry<K, V> e = find(key);
		if (e != null)
			return e.setValue(value);
		d_entries.add(new SimpleEntry<K, V>(key, value));
		return null;
	}

	@Override
	public V get(Object key) {
		SimpleEntry<K, V> e = find(key);
		return e == null ? null : e.getValue();
	}

	@Override
	public boolean containsKey(Object key) {
		return find(key) != null;
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return new AbstractSet<Entry<K, V>>() {
			@Override
			public Iterator<Entry<K, V>> iterator() {
				final Iterator<SimpleEntry<K, V>> it = d_entries.iterator();
				return new Iterator<Entry<K, V>>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Entry<K, V> next() {
						return it.next();
					}

					@Override
					public void remove() {
						it.remove();
					}
				};
			}

			@Override
			public int size() {
				return d_entries.size();
			}
		};
	}
}
