package eltabex.io.fds.v6.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A two-way map between EltaBex's integer codes of a setting and the FDS names of its values
 * (e.g. statistics: 262144 and "MEAN"). FDS names are matched without regard to case.
 */
public class IntStringMap {
	private final Map<Integer, String> d_toFDS = new HashMap<Integer, String>();
	private final Map<String, Integer> d_toPyro = new HashMap<String, Integer>();

	/** Maps the code to the FDS name and back. */
	protected void add(int pyroVal, String fdsVal) {
		d_toFDS.put(pyroVal, fdsVal);
		d_toPyro.put(fdsVal.toUpperCase(), pyroVal);
	}

	/** The FDS name of the code, or null. */
	public String getFDSValp(int pyroVal) {
		return d_toFDS.get(pyroVal);
	}

	/** The code of the FDS name, or null. */
	public Integer getPyroValp(String fdsVal) {
		return fdsVal == null ? null : d_toPyro.get(fdsVal.trim().toUpperCase());
	}
}
