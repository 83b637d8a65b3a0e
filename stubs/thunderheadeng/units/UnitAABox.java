// Stand-in for Thunderhead's shared library class thunderheadeng.units.UnitAABox:
// an axis-aligned box whose corners carry a length unit.
package thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Point3d;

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

	/** The box between two corners given in any order. */
	public UnitAABox(UnitPoint3D a, UnitPoint3D b) {
		Unit unit = a.getUnit();
		Point3d p = a.getValue(unit), q = b.getValue(unit);
		d_min = new UnitPoint3D(Math.min(p.x, q.x), Math.min(p.y, q.y), Math.min(p.z, q.z), unit);
		d_max = new UnitPoint3D(Math.max(p.x, q.x), Math.max(p.y, q.y), Math.max(p.z, q.z), unit);
	}

	/** The box in the given unit. */
	public AABox getValue(Unit unit) {
		return new AABox(d_min.getValue(unit), d_max.getValue(unit));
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
