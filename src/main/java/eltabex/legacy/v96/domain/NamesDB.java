package eltabex.legacy.v96.domain;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import thunderheadeng.util.NameGenerator;

/**
 * The name spaces of a model, in model files before version 97 (old
 * "eltabex.domain.NamesDB", since moved to {@link thunderheadeng.util.NamesDB}):
 * the classes whose instances share names, tried in order, and the names in
 * use in each space (old name generators, already turned into today's). Only
 * read: it turns into today's names database with the same spaces and names.
 */
public class NamesDB implements Serializable {
	static final long serialVersionUID = 1L;

	/** The classes whose instances share names, tried in order. */
	private List<Class<?>> d_spaces;

	/** The names in use in each space. */
	private Map<Class<?>, NameGenerator> d_names;

	private Object readResolve() throws ObjectStreamException {
		// A file without the map gives no names, not a failure.
		Map<Class<?>, NameGenerator> names = d_names != null ? d_names
				: Collections.<Class<?>, NameGenerator>emptyMap();
		thunderheadeng.util.NamesDB db = new thunderheadeng.util.NamesDB(
				d_spaces != null ? d_spaces : names.keySet());
		for (Map.Entry<Class<?>, NameGenerator> e : names.entrySet())
			db.setNames(e.getKey(), e.getValue());
		return db;
	}
}
