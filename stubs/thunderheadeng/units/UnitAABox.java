// Stand-in for Thunderhead's shared library class thunderheadeng.units.UnitAABox:
// an axis-aligned box whose corners carry a length unit.
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;

public class UnitAABox implements Serializable {
	private static final long serialVersionUID = 1L;

	private final UnitPoint3D d_min;
	private final UnitPoint3D d_max;

	/** The box whose corners are given in the unit. */
	public UnitAABox(AABox box, Unit unit) {
		d_min = new UnitPoint3D(box.getMin(), unit);
		d_max = new UnitPoint3D(box.getMax(), unit);
	}

	/** The least corner. */
	public UnitPoint3D getMin() {
		return d_min;
	}

	/** The greatest corner. */
	public UnitPoint3D getMax() {
		return d_max;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnitAABox))
			return false;
		UnitAABox other = (UnitAABox) obj;
		return d_min.equals(other.d_min) && d_max.equals(other.d_max);
	}

	@Override
	public int hashCode() {
		return 31 * d_min.hashCode() + d_max.hashCode();
	}

	@Override
	public String toString() {
		return "[" + d_min + " - " + d_max + "]";
	}
}
