package eltabex.domain;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * FDS parameters of a record that EltaBex doesn't edit, kept as written
 * (parameter name to value text). Immutable.
 */
public final class CustomFDSProps implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final CustomFDSProps EMPTY = new CustomFDSProps(Collections.<String, String> emptyMap());

	private final Map<String, String> d_props;

	public CustomFDSProps(Map<String, String> props) {
		// The map is copied into a LinkedHashMap, so later changes to the caller's map never reach
		// this object and the written order is kept. The view refuses changes.
		d_props = Collections.unmodifiableMap(new LinkedHashMap<String, String>(props));
	}

	/** The parameters, or {@link #EMPTY} for none. */
	public static CustomFDSProps get(Map<String, String> props) {
		// One shared instance stands for no parameters. Equality still compares the maps, so any
		// empty instance equals EMPTY.
		return props.isEmpty() ? EMPTY : new CustomFDSProps(props);
	}

	/** The parameters of both; where both have one, the second's value. */
	public static CustomFDSProps union(CustomFDSProps a, CustomFDSProps b) {
		Map<String, String> all = new LinkedHashMap<String, String>(a.d_props);
		// Where both have a parameter, the second's value wins and the first's position is kept.
		// Names only the second has go at the end.
		all.putAll(b.d_props);
		return get(all);
	}

	/** Parameter name to value text, in the order written. */
	public Map<String, String> getProps() {
		return d_props;
	}

	public boolean isEmpty() {
		return d_props.isEmpty();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CustomFDSProps && d_props.equals(((CustomFDSProps) o).d_props);
	}

	@Override
	public int hashCode() {
		return d_props.hashCode();
	}
}
