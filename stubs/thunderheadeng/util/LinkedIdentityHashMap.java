// Stand-in for Thunderhead's shared library class thunderheadeng.util.LinkedIdentityHashMap:
// a map that compares keys by identity (==) and iterates in insertion order.
package thunderheadeng.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> {
	private final LinkedHashMap<IdKey<K>, V> d_map = new LinkedHashMap<IdKey<K>, V>();

	@Override
	public V get(Object key) {
		return d_map.get(new IdKey<Object>(key));
	}

	@Override
	public boolean containsKey(Object key) {
		return d_map.containsKey(new IdKey<Object>(key));
	}

	@Override
	public V put(K key, V value) {
		return d_map.put(new IdKey<K>(key), value);
	}

	@Override
	public V remove(Object key) {
		return d_map.remove(new IdKey<Object>(key));
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				final Iterator<Map.Entry<IdKey<K>, V>> it = d_map.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Map.Entry<K, V> next() {
						final Map.Entry<IdKey<K>, V> e = it.next();
						return new AbstractMap.SimpleEntry<K, V>(e.getKey().d_obj, e.getValue()) {
							private static final long serialVersionUID = 1L;

							@Override
							public V setValue(V value) {
								super.setValue(value);
								return e.setValue(value);
							}
						};
					}

					@Override
					public void remove() {
						it.remove();
					}
				};
			}

			@Override
			public int size() {
				return d_map.size();
			}
		};
	}

	/** A key wrapper that is equal only to a wrapper of the same object. */
	private static final class IdKey<T> {
		private final T d_obj;

		IdKey(T obj) {
			d_obj = obj;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof IdKey && ((IdKey<?>) o).d_obj == d_obj;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(d_obj);
		}
	}
}
