package eltabex.io.fds;

import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * A record read from an FDS file: the values given, converted to the types of its
 * {@link FDSRecordSpec}, the parameters the spec doesn't know (kept as written, see
 * {@link #getUnknownProps()}), the comment after it and where it came from. The typed getters
 * answer the value given, or with {@code returnDefault} the FDS default when none was given.
 */
public class FDSParseRecord extends FDSRecord {
	static final long serialVersionUID = 1L;

	private final FDSRecordDebugInfo d_debugInfo;

	/**
	 * An empty record of the type.
	 *
	 * @param debugInfo where the record was read, or null
	 */
	public FDSParseRecord(FDSRecordSpec spec, FDSRecordDebugInfo debugInfo) {
		super(spec, false);
		d_debugInfo = debugInfo;
	}

	/** Where the record was read, or null. */
	public FDSRecordDebugInfo getDebugInfo() {
		return d_debugInfo;
	}

	public String getString(String name, boolean returnDefault) {
		Object v = get(name, returnDefault);
		return v == null ? null : v.toString();
	}

	public Boolean getBoolean(String name) {
		return getBoolean(name, false);
	}

	public Boolean getBoolean(String name, boolean returnDefault) {
		return (Boolean) get(name, returnDefault);
	}

	public Integer getInteger(String name, boolean returnDefault) {
		Object v = get(name, returnDefault);
		// Other numbers are truncated: 2.7 gives 2.
		if (v == null || v instanceof Integer) {
			return (Integer) v;
		}
		return Integer.valueOf(((Number) v).intValue());
	}

	/** The value as a real; a unit value is given in its unit. */
	public Double getDouble(String name, boolean returnDefault) {
		Object v = get(name, returnDefault);
		if (v == null || v instanceof Double) {
			return (Double) v;
		}
		if (v instanceof UnitDouble) {
			UnitDouble ud = (UnitDouble) v;
			// The value stays in its own unit; nothing is converted.
			return Double.valueOf(ud.getValue(ud.getUnit()));
		}
		return Double.valueOf(((Number) v).doubleValue());
	}

	public UnitDouble getUnitDouble(String name) {
		return getUnitDouble(name, false);
	}

	/** The value as a unit value; a plain number is taken in the parameter's FDS unit. */
	public UnitDouble getUnitDouble(String name, boolean returnDefault) {
		Object v = get(name, returnDefault);
		if (v == null || v instanceof UnitDouble) {
			return (UnitDouble) v;
		}
		FDSRecordSpec.Field field = getSpec().fields.get(name);
		// An unknown or unitless parameter is taken as Unit.ONE.
		Unit unit = field != null && field.unit != null ? field.unit : Unit.ONE;
		return new UnitDouble(((Number) v).doubleValue(), unit);
	}

	/**
	 * The value of an array parameter.
	 * <p>
	 * Without {@code returnDefault}: the elements given (the others null); an array with no
	 * element when the parameter was not given.
	 * <p>
	 * With {@code returnDefault}: the elements given over the defaults (of the whole array, or
	 * of each element); null when the parameter was not given and has no default.
	 */
	@SuppressWarnings("unchecked")
	public <T> FDSArray<T> getArray(String name, boolean returnDefault) {
		FDSRecordSpec.Field field = getSpec().fields.get(name);
		Object given = get(name, false);
		if (!(field instanceof FDSRecordSpec.ArrayFld)) {
			// a scalar parameter: a one-element array
			Object v = given != null ? given : (returnDefault && field != null ? field.initialValue : null);
			// When the parameter was not given, the result is an empty one-place array, or null
			// when defaults are asked for and there are none.
			if (v == null) {
				return returnDefault ? null : new FDSArray<T>(new int[] { 1 });
			}
			// A stored array is cloned so the caller's changes don't reach the record.
			return v instanceof FDSArray ? ((FDSArray<T>) v).clone() : new FDSArray<T>((T) v);
		}
		FDSRecordSpec.ArrayFld af = (FDSRecordSpec.ArrayFld) field;
		if (!returnDefault) {
			// Only copies or fresh arrays are returned, so the record never changes through the
			// result.
			return given != null ? ((FDSArray<T>) given).clone() : af.<T> newArray();
		}
		// Defaults come first, then each given element goes over them, so elements not given keep
		// their default: default (0, 0, 0) with (null, 5) given yields (0, 5, 0).
		FDSArray<T> result = getDefaultArray(af);
		if (given == null) {
			return result;
		}
		if (result == null) {
			// With no default, the result is the given elements alone.
			return ((FDSArray<T>) given).clone();
		}
		FDSArray<T> arr = (FDSArray<T>) given;
		for (int i = 0; i < arr.size(); i++) {
			if (arr.get(i) != null) {
				result.set(i, arr.get(i));
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <T> FDSArray<T> getDefaultArray(FDSRecordSpec.ArrayFld af) {
		if (af.initialValue != null) {
			FDSArray<T> def = af.newArray();
			FDSArray<T> init = (FDSArray<T>) af.initialValue;
			// A whole-array default longer than the dimensions is cut at the capacity.
			for (int i = 0; i < init.size() && i < def.getCapacity(); i++) {
				def.set(i, init.get(i));
			}
			return def;
		}
		if (af.elementChecker.initialValue != null) {
			FDSArray<T> def = af.newArray();
			// A per-element default fills every place up to the capacity.
			for (int i = 0; i < def.getCapacity(); i++) {
				def.set(i, (T) af.elementChecker.initialValue);
			}
			return def;
		}
		return null;
	}

	/**
	 * The elements of an array parameter (see {@link #getArray}) up to the last one given, as a
	 * list of its own; an empty list when there are none.
	 */
	public <T> List<T> getList(String name, boolean returnDefault) {
		FDSArray<T> arr = getArray(name, returnDefault);
		// A null from getArray becomes an empty list, and the list is always a copy.
		return arr == null ? new ArrayList<T>() : new ArrayList<T>(arr);
	}
}
