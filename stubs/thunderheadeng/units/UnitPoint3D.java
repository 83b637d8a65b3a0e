// Stand-in for Thunderhead's shared library class thunderheadeng.units.UnitPoint3D:
// a point whose coordinates carry a length unit.
package thunderheadeng.units;

import java.io.Serializable;

import javax.measure.converter.UnitConverter;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

public class UnitPoint3D implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The coordinates, in d_unit. */
	private final double d_x, d_y, d_z;
	private final Unit d_unit;

	/** The point (or vector) whose coordinates are given in the unit. */
	public UnitPoint3D(Tuple3d coords, Unit unit) {
		d_x = coords.x;
		d_y = coords.y;
		d_z = coords.z;
		d_unit = unit;
	}

	/** The point of the three coordinates, in the first one's unit. */
	public UnitPoint3D(UnitDouble x, UnitDouble y, UnitDouble z) {
		d_unit = x.getUnit();
		d_x = x.getValue(d_unit);
		d_y = y.getValue(d_unit);
		d_z = z.getValue(d_unit);
	}

	/** The point of the three coordinates given in an array. */
	public UnitPoint3D(UnitDouble[] xyz) {
		this(xyz[0], xyz[1], xyz[2]);
	}

	public UnitPoint3D(double x, double y, double z, Unit unit) {
		d_x = x;
		d_y = y;
		d_z = z;
		d_unit = unit;
	}

	public Unit getUnit() {
		return d_unit;
	}

	/** The x coordinate, in the point's unit. */
	public double x() {
		return d_x;
	}

	public double y() {
		return d_y;
	}

	public double z() {
		return d_z;
	}

	/** The point moved by the other (a vector), in this point's unit. */
	public UnitPoint3D add(UnitPoint3D other) {
		return new UnitPoint3D(xu().add(other.xu()), yu().add(other.yu()), zu().add(other.zu()));
	}

	/** The x coordinate converted to the unit. */
	public double x(Unit unit) {
		return getValue(unit).x;
	}

	/** The y coordinate converted to the unit. */
	public double y(Unit unit) {
		return getValue(unit).y;
	}

	/** The z coordinate converted to the unit. */
	public double z(Unit unit) {
		return getValue(unit).z;
	}

	public UnitDouble xu() {
		return new UnitDouble(d_x, d_unit);
	}

	public UnitDouble yu() {
		return new UnitDouble(d_y, d_unit);
	}

	public UnitDouble zu() {
		return new UnitDouble(d_z, d_unit);
	}

	/** This point less the other, in this point's unit. */
	public UnitPoint3D sub(UnitPoint3D other) {
		Point3d o = other.getValue(d_unit);
		return new UnitPoint3D(d_x - o.x, d_y - o.y, d_z - o.z, d_unit);
	}

	/** The coordinates converted to the given unit. */
	public Point3d getValue(Unit unit) {
		if (unit.equals(d_unit))
			return new Point3d(d_x, d_y, d_z);
		UnitConverter c = d_unit.getConverterTo(unit);
		return new Point3d(c.convert(d_x), c.convert(d_y), c.convert(d_z));
	}

	/** The coordinates converted to the given unit, as a point. */
	public Point3d getPoint3dValue(Unit unit) {
		return getValue(unit);
	}

	/** The coordinates converted to the given unit, as a vector. */
	public Vector3d getVector3dValue(Unit unit) {
		return new Vector3d(getValue(unit));
	}

	/** Equal when both have the same coordinates in the same unit. */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnitPoint3D))
			return false;
		UnitPoint3D other = (UnitPoint3D) obj;
		return d_unit.equals(other.d_unit) && Double.compare(d_x, other.d_x) == 0
				&& Double.compare(d_y, other.d_y) == 0 && Double.compare(d_z, other.d_z) == 0;
	}

	@Override
	public int hashCode() {
		int h = Double.hashCode(d_x);
		h = 31 * h + Double.hashCode(d_y);
		h = 31 * h + Double.hashCode(d_z);
		return 31 * h + d_unit.hashCode();
	}

	@Override
	public String toString() {
		return "(" + d_x + ", " + d_y + ", " + d_z + ") " + d_unit;
	}
}
