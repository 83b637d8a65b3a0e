package eltabex.io.fds.v6.renderers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The IDs given to the records written to one FDS file, by record type, so that the IDs
 * EltaBex makes up (for ramps, statistics devices, ...) are unique.
 */
public class FDSNameMap {
	/** The longest ID FDS reads. */
	private static final int MAX_LENGTH = 60;

	/**
	 * The IDs already given, per record type. Uniqueness is only checked within one type, so two
	 * types may share an ID.
	 */
	private final Map<String, Set<String>> d_used = new HashMap<String, Set<String>>();

	/**
	 * A new ID for a record of the type: the base name when it is not yet used for that type,
	 * otherwise the base name followed by "_" and the first number that makes it unique. Quotes,
	 * which FDS can't read in an ID, become underscores. The ID is taken.
	 */
	public String generateName(String recordType, String baseName) {
		Set<String> used = d_used.get(recordType);
		if (used == null) {
			used = new HashSet<String>();
			d_used.put(recordType, used);
		}
		// A null base name counts as empty. An empty name always gets a suffix, so the first one
		// is "_1".
		String base = baseName == null ? "" : baseName.replace('\'', '_').replace('"', '_');
		String name = truncate(base, 0);
		// The base is cut short enough to leave room for the suffix, so the ID stays within
		// MAX_LENGTH. For example, if "vent" is taken the next ID is "vent_1", then "vent_2". A
		// taken 60-character base gives its first 58 characters plus "_1".
		for (int n = 1; name.isEmpty() || used.contains(name); n++) {
			String suffix = "_" + n;
			name = truncate(base, suffix.length()) + suffix;
		}
		used.add(name);
		return name;
	}

	/**
	 * s, cut so that room more characters still fit within MAX_LENGTH.
	 */
	private static String truncate(String s, int room) {
		int max = MAX_LENGTH - room;
		return s.length() > max ? s.substring(0, max) : s;
	}
}
