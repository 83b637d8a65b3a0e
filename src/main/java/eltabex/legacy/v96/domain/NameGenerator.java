package eltabex.legacy.v96.domain;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Map;

/**
 * The names in use in one name space, in model files before version 97 (old
 * "eltabex.domain.NameGenerator", since moved to
 * {@link thunderheadeng.util.NameGenerator}): the stem of the names it makes
 * and each name in use, with the number of objects using it. Only read: it
 * turns into today's name generator with the same names in use.
 */
public class NameGenerator implements Serializable {
	static final long serialVersionUID = 1L;

	/** The stem of the names made, e.g. "Grid" for "Grid01". */
	private String d_base;

	/** The names in use, each with the number of objects using it. */
	private Map<String, Integer> d_names;

	/**
	 * Being private, this applies to this class alone and not to any subclass.
	 */
	private Object readResolve() throws ObjectStreamException {
		thunderheadeng.util.NameGenerator names = new thunderheadeng.util.NameGenerator(d_base);
		if (d_names != null) {
			for (Map.Entry<String, Integer> e : d_names.entrySet()) {
				// A name with no count is taken as used once.
				int count = e.getValue() == null ? 1 : e.getValue();
				// The name is registered once per use, so today's generator holds the same count.
				for (int i = 0; i < count; i++)
					names.registerName(e.getKey());
			}
		}
		return names;
	}
}
