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
		d_props = Collections.unmodifiableMap(new LinkedHashMap<String, String>(props));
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
