/*
 * Stores one FDS record as a spec plus an insertion-ordered map of known property values, a list
 * of unrecognized key/value entries, a comment and an optional Runnable. The spec gives each
 * field's name, class and initial value. init copies initial values in, setValue with force false
 * drops values equal to the initial one, and get with returnDefault falls back to it. clone copies
 * the containers so the copy's properties change independently, and diff compares two records key
 * by key.
 */
package eltabex.io.fds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import thunderheadeng.util.theUtil;

public abstract class FDSRecord implements  Serializable, Cloneable {


	static final long serialVersionUID = 1L;

	private final FDSRecordSpec d_spec;
	/**
	 * Holds only explicitly set, non-null values, in the order they were first put.
	 */
	private Map<String, Object> d_properties;
	/**
	 * Created lazily by addUnknownProp; null means none were added.
	 */
	private List<UnknownProp> d_unknownProps;
	private String d_comment;

	private Runnable d_additionalRecord;



	/**
	 * With initialize false the record starts with no properties, so empty() is true until a value
	 * or unknown prop is added.
	 */
	public FDSRecord(final FDSRecordSpec spec, boolean initialize) {
		d_spec = spec;
		d_properties = new LinkedHashMap<String, Object>();
		d_additionalRecord = null;

		if (initialize) {
			init();
		}

	}

	/**
	 * Uses the forcing setValue, so each field with a non-null initial value is stored explicitly
	 * even though it equals the default; a null initial value removes the key instead.
	 */
	public void init() {
		for (FDSRecordSpec.Field field : d_spec.fields.values()) {
			setValue(field.name, field.initialValue);
		}
	}

	public FDSRecordSpec getSpec() {
		return d_spec;
	}

	public String getType() {
		return d_spec.rectype;
	}


	public Runnable getAdditionalRec() {
		return d_additionalRecord;
	}

	public void setAdditionalRecord(final Runnable d_additionalRecord) {
		this.d_additionalRecord = d_additionalRecord;
	}



	/**
	 * Read-only view; changes must go through setValue.
	 */
	public Map<String, Object> getProperties() {
		return Collections.unmodifiableMap(d_properties);
	}

	/**
	 * Unknown props count too, so a record holding only unrecognized keys is not empty.
	 */
	public boolean empty() {
		return d_properties.isEmpty() && (d_unknownProps == null || d_unknownProps.isEmpty());
	}

	public boolean contains(final String name) {
		return d_properties.containsKey(name);
	}

	public <T> T get(final String name) {
		return get(name, false);
	}

	public <T> Optional<T> getOptional(final String name) {
		return Optional.ofNullable(this.<T>get(name, false));
	}

	public String getString(final String name) {
		return this.<String>get(name, false);
	}

	/**
	 * A stored value wins. With returnDefault a missing key falls back to the spec's initial
	 * value, which requires the name to be a spec field or the lookup throws NullPointerException.
	 * The cast is unchecked, so a wrong T fails with ClassCastException at the caller.
	 */
	public <T> T get(final String name, final boolean returnDefault) {
		T val = (T) d_properties.get(name);

		if (val == null && returnDefault) {
			val = (T) (getSpec().fields.get(name).initialValue);
		}

		return val;
	}

	public void setValue(final String name, final Object value) {
		setValue(name, value, true);

	}

	/**
	 * Null always removes the key. With force false, a value equal to the field's initial value is
	 * removed rather than stored: if the initial value is 1.0, setValue(n, 1.0, false) clears n
	 * while setValue(n, 1.0, true) keeps it. The asserts require a spec field whose class accepts
	 * the value.
	 */
	public void setValue(final String name, final Object value, final boolean force) {
		if (value == null) {
			d_properties.remove(name);
			return;
		}

		assert getSpec().fields.get(name) != null;
		assert getSpec().fields.get(name).clazz.isAssignableFrom(value.getClass());

		if (! force && value.equals(getSpec().fields.get(name).initialValue)) {
			d_properties.remove(name);
			return;
		}
		d_properties.put(name, value);



	}

	public String getComment() {
		return d_comment;
	}

	public void setComment(String comment) {
		d_comment = comment;
	}

	/**
	 * Entries keep insertion order, and repeated keys are all kept.
	 */
	public void addUnknownProp(final String key, final List<String> values) {
		if (d_unknownProps == null) d_unknownProps = new ArrayList<UnknownProp>(1);

		d_unknownProps.add(new UnknownProp(key, values));
	}

	/**
	 * super.clone shares the spec, comment and Runnable. The properties map and unknown-prop list
	 * are copied so either record can change its entries alone, but the value objects themselves
	 * are shared. The catch cannot fire because the class implements Cloneable.
	 */
	@Override
	public Object clone() {
		try {
			final FDSRecord rec = (FDSRecord)super.clone();
			rec.d_properties = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> prop : d_properties.entrySet()) {
				rec.d_properties.put(prop.getKey(), prop.getValue());
			}

			if (d_unknownProps != null) rec.d_unknownProps = new ArrayList<UnknownProp>(d_unknownProps);

			return rec;
		}
		catch (CloneNotSupportedException e) {
			return null;
		}

	}

	/**
	 * Returns the live list when present, otherwise an immutable empty list.
	 */
	public List<UnknownProp> getUnknownProps() {
		return d_unknownProps == null ? Collections.<UnknownProp>emptyList() : d_unknownProps;
	}

	/**
	 * Relative to src, missing holds keys only this record has, additional holds keys only src
	 * has, and different holds shared keys whose values differ per theUtil.equal. For this
	 * {A=1,B=2} and src {B=3,C=4} the result is missing {A}, additional {C}, different {B}. An
	 * empty result set is the shared immutable empty set.
	 */
	public DiffResult diff(final FDSRecord src) {
		Set<String> missing = Collections.emptySet();
		Set<String> additional = Collections.emptySet();
		Set<String> different = Collections.emptySet();

		for (Map.Entry<String, Object> entry : d_properties.entrySet()) {
			final String key = entry.getKey();
			final Object val1 = entry.getValue();

			if (src.d_properties.containsKey(key)) {
				final Object val2 = src.d_properties.get(key);

				if (! theUtil.equal(val1, val2)) {
					// The identity check swaps the shared empty set for a fresh HashSet on the
					// first key only.
					if (different == Collections.<String>emptySet()) different = new HashSet<String>();
					different.add(key);
				}
			}
			else {
				if (missing == Collections.<String>emptySet()) missing = new HashSet<String>();
				missing.add(key);
			}
		}

		for (String key : src.d_properties.keySet()) {
			if (! d_properties.containsKey(key)) {
				if (additional == Collections.<String>emptySet()) additional = new HashSet<String>();
				additional.add(key);
			}
		}

		return new DiffResult(missing, additional, different);
	}

	public static class DiffResult {
		public final Set<String> missing;
		public final Set<String> additional;
		public final Set<String> different;

		public DiffResult(Set<String> missing, Set<String> additional, Set<String> different) {
			this.missing = missing;
			this.additional = additional;
			this.different = different;
		}
	}

	public static class UnknownProp implements Serializable {
		static final long serialVersionUID = 1L;

		public final String key;
		public final List<String> values;

		public UnknownProp(String key, List<String> values) {
			this.key = key;
			this.values = values;
		}

		/**
		 * Builds key=v1,v2 and records a span via putSmart for each piece in the same order:
		 * keyword for the key, special for '=' and each comma, reference for each value. Each span
		 * length matches the text appended, so spans line up with the string.
		 */
		public String render(final SyntaxMap map) {
			String s = "";
			map.putSmart(key.length(), "SYMBOL_KEYWORD");
			map.putSmart(1, "SYMBOL_SPECIAL");
			s += key + "=";

			for (int i = 0; i < values.size(); i++) {
				if (i > 0) {
					map.putSmart(1, "SYMBOL_SPECIAL");
					s += ",";
				}
				map.putSmart(values.get(i).length(), "SYMBOL_REFERENCE");
				s += values.get(i);
			}

			return s;
		}

		/**
		 * Same comma-joined values as render, without the key or spans; an empty list gives "".
		 */
		public String renderVal() {
			String s = "";

			for (int i = 0; i < values.size(); i++) {
				if (i > 0) {
					s += ",";
				}
				s += values.get(i);
			}

			return s;
		}
	}
}
