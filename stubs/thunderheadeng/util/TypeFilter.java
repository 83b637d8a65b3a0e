// Stand-in for Thunderhead's shared library class thunderheadeng.util.TypeFilter: accepts the
// objects that are instances of any of a set of classes.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

public class TypeFilter implements Predicate<Object> {
	private final List<Class<?>> d_types;

	public TypeFilter(Class<?>... types) {
		d_types = new ArrayList<Class<?>>(Arrays.asList(types));
	}

	public TypeFilter(Collection<? extends Class<?>> types) {
		d_types = new ArrayList<Class<?>>(types);
	}

	@Override
	public boolean test(Object obj) {
		for (Class<?> type : d_types) {
			if (type.isInstance(obj)) {
				return true;
			}
		}
		return false;
	}
}
