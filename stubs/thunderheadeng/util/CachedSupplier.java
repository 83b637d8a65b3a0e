// Stand-in for Thunderhead's shared library class thunderheadeng.util.CachedSupplier:
// a supplier that asks its source once, on first use, and keeps the result.
package thunderheadeng.util;

import java.util.function.Supplier;

public class CachedSupplier<T> implements Supplier<T> {
	private Supplier<? extends T> d_source;
	private T d_value;

	public CachedSupplier(Supplier<? extends T> source) {
		d_source = source;
	}

	@Override
	public synchronized T get() {
		if (d_source != null) {
			d_value = d_source.get();
			d_source = null; // computed: the source is no longer needed
		}
		return d_value;
	}
}
