package eltabex.io.fds;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The syntax classes of a text of FDS records, used to colour it. The text is cut into runs, each
 * of one class: the map's entries are the end positions of the runs (exclusive) with their class,
 * e.g. {5: SYMBOL_KEYWORD, 6: SYMBOL_EMPTY, ...} for "&amp;OBST ...". A map made while rendering
 * one record holds positions from the record's start; merged into the map of a whole text
 * ({@link #mergeSyntaxToRoot}) they are moved to where the record starts in it.
 */
public class SyntaxMap {
	/** Record type names and parameter names. */
	public static final String KEYWORD = "SYMBOL_KEYWORD";
	/** The punctuation of the records: '&amp;', '=', ',', '/', indices. */
	public static final String SPECIAL = "SYMBOL_SPECIAL";
	/** Strings: mostly IDs referring to other records. */
	public static final String REFERENCE = "SYMBOL_REFERENCE";
	/** Numbers and logicals. */
	public static final String VALUE = "SYMBOL_VALUE";
	/** Comments after the records. */
	public static final String COMMENT = "SYMBOL_COMMENT";
	/** Spaces, line breaks and text outside records. */
	public static final String EMPTY = "SYMBOL_EMPTY";

	private final TreeMap<Integer, String> d_map = new TreeMap<Integer, String>();
	private int d_currIx;

	public SyntaxMap() {
		d_currIx = 0;
	}

	/**
	 * Maps the text from the end of what is mapped so far up to the position as one run of the
	 * class (nothing when the position is not past it, so runs already mapped keep their class);
	 * the position becomes the current position.
	 */
	public void put(int ix, String style) {
		if (d_map.isEmpty() || ix > d_map.lastKey()) {
			d_map.put(ix, style);
		}
		d_currIx = ix;
	}

	/**
	 * Appends a run of the given length and class at the current position; a run of the class of
	 * the run before it is joined to that one.
	 */
	public void putSmart(int length, String style) {
		if (length <= 0) {
			return;
		}
		int end = d_currIx + length;
		if (!d_map.isEmpty() && d_map.lastKey() == d_currIx && style.equals(d_map.get(d_currIx))) {
			d_map.remove(d_currIx);
		}
		d_map.put(end, style);
		d_currIx = end;
	}

	/** The end of the text mapped so far. */
	public int getCurrIx() {
		return d_currIx;
	}

	/** The runs: end position to class, in order of position. */
	public Map<Integer, String> getMap() {
		return Collections.unmodifiableMap(d_map);
	}

	/**
	 * Appends the runs of a map made from its own start (e.g. of one record) at the current
	 * position, which moves to the end of them.
	 */
	public void mergeSyntaxToRoot(SyntaxMap sub) {
		for (Map.Entry<Integer, String> e : sub.d_map.entrySet()) {
			d_map.put(d_currIx + e.getKey(), e.getValue());
		}
		d_currIx += sub.d_currIx;
	}

	/** Forgets all runs. */
	public void clearSyntax() {
		d_map.clear();
		d_currIx = 0;
	}
}
