// Stand-in for Thunderhead's shared library class thunderheadeng.units.UnitDoubleVR:
// a range of UnitDouble values.
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.ValueRange;

public class UnitDoubleVR extends ValueRange<UnitDouble> {
	private static final long serialVersionUID = 1L;

	public static final UnitDoubleVR UNBOUNDED = new UnitDoubleVR(null, true, null, true);

	protected UnitDoubleVR(UnitDouble min, boolean incMin, UnitDouble max, boolean incMax) {
		super(min, incMin, max, incMax);
	}

	public static UnitDoubleVR unbounded() {
		return UNBOUNDED;
	}

	/** The values above min (and min itself when inclusive). */
	public static UnitDoubleVR above(UnitDouble min, boolean inclusive) {
		return new UnitDoubleVR(min, inclusive, null, true);
	}

	/** The values above min in the unit (and min itself when inclusive). */
	public static UnitDoubleVR above(double min, Unit unit, boolean inclusive) {
		return above(new UnitDouble(min, unit), inclusive);
	}

	/** The range of numbers given in the unit. */
	public static UnitDoubleVR from(DoubleVR range, Unit unit) {
		if (range == null)
			return UNBOUNDED;
		UnitDouble min = range.checksMin() ? new UnitDouble(range.getMinValue(), unit) : null;
		UnitDouble max = range.checksMax() ? new UnitDouble(range.getMaxValue(), unit) : null;
		return new UnitDoubleVR(min, range.checkValue(range.getMinValue()), max, range.checkValue(range.getMaxValue()));
	}

	/** The range as numbers in the unit. */
	public DoubleVR getDoubleRange(Unit unit) {
		Double min = checksMin() ? getMinValue().getValue(unit) : null;
		Double max = checksMax() ? getMaxValue().getValue(unit) : null;
		if (min == null && max == null)
			return DoubleVR.unbounded();
		if (max == null)
			return DoubleVR.above(min, checkValue(getMinValue()));
		if (min == null)
			return DoubleVR.between(Double.NEGATIVE_INFINITY, max, false, checkValue(getMaxValue()));
		return DoubleVR.between(min, max, checkValue(getMinValue()), checkValue(getMaxValue()));
	}

	@Override
	protected int compare(UnitDouble a, UnitDouble b) {
		return a.compareTo(b);
	}
}
