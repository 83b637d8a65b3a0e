// Stand-in for Thunderhead's shared library class thunderheadeng.util.FilteredCollection:
// a live, read-only view of the elements of a collection that are instances of a class.
package thunderheadeng.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class FilteredCollection<T> extends AbstractCollection<T> {
	private final Collection<?> d_source;
	private final Class<T> d_type;

	/**
	 * @param source the collection viewed
	 * @param type the class the elements shown are instances of
	 */
	public FilteredCollection(Collection<?> source, Class<T> type) {
		d_source = source;
		d_type = type;
	}

	@Override
	public Iterator<T> iterator() {
		final Iterator<?> it = d_source.iterator();
		return new Iterator<T>() {
			private T d_next = advance();

			private T advance() {
				while (it.hasNext()) {
					Object o = it.next();
					if (d_type.isInstance(o))
						return d_type.cast(o);
				}
				return null;
			}

			@Override
			public boolean hasNext() {
				return d_next != null;
			}

			@Override
			public T next() {
				if (d_next == null)
					throw new NoSuchElementException();
				T ret = d_next;
				d_next = advance();
				return ret;
			}
		};
	}

	@Override
	public int size() {
		int n = 0;
		for (Object o : d_source) {
			if (d_type.isInstance(o))
				n++;
		}
		return n;
	}
}
