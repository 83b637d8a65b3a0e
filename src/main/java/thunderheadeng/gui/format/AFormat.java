package thunderheadeng.gui.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.LinkedHashMap;
import java.util.Map;

import thunderheadeng.util.theUtil;

/**
 * An abstract Format and Deformat for arbitrary values.
 * <p>
 * Keeps a list of aliases so certain values appear as a shorthand text. When parsing a String input, the aliases are checked first; if no
 * match is obtained, {@link #parse(String)} takes over. The empty string is an alias for <code>null</code> by default.
 *
 * @param <T>
 * The type of element this format will handle.
 */
public abstract class AFormat<T> extends Format {
	private static final long serialVersionUID = 9157059332545035936L;

	/**
	 * Order matters: format uses the first alias found for a value; re-putting a key keeps its
	 * position.
	 */
	private final Map<String, T> d_aliases = new LinkedHashMap<String, T>();

	public AFormat() {
		// Registered first, so null formats as the empty string unless this alias is removed.
		d_aliases.put("", null);
	}

	/**
	 * Parses a string (such as from a text field) into a T.
	 */
	protected abstract T parse(String s) throws ParseException;

	/** Generates a text version of T. */
	protected abstract String toString(T t);

	/**
	 * Aliases the given value to the given strings.
	 */
	public void alias(T t, String... aliases) {
		for (String s : aliases)
			d_aliases.put(s, t);
	}

	/** Removes the given alias. */
	public void removeAlias(String alias) {
		d_aliases.remove(alias);
	}

	/**
	 * Returns the value associated with the given alias.
	 */
	public T getAliasedValue(String alias) {
		return d_aliases.get(alias);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		String newString = null;
		for (Map.Entry<String, T> e : d_aliases.entrySet()) {
			if (theUtil.equal(obj, e.getValue())) {
				newString = e.getKey();
				break;
			}
		}
		// toString is reached for null only when no alias maps to null.
		if (newString == null)
			newString = toString((T) obj);
		toAppendTo.append(newString);
		pos.setBeginIndex(0);
		pos.setEndIndex(newString.length());
		return toAppendTo;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object parseObject(String source) throws ParseException {
		String fixed = source.trim();
		// Aliases match trimmed text, so blank input parses as null.
		if (d_aliases.containsKey(fixed))
			return d_aliases.get(fixed);
		return parse(fixed);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object parseObject(String source, ParsePosition pos) {
		try {
			String rest = source.substring(pos.getIndex()).trim();
			if (d_aliases.containsKey(rest))
				return d_aliases.get(rest);

			Object obj = parse(rest);
			pos.setIndex(source.length());
			return obj;
		} catch (ParseException pe) {
			// Failure returns null with error index 0; an alias for null also returns null, so
			// callers must check the error index.
			pos.setErrorIndex(0);
			return null;
		}
	}
}
