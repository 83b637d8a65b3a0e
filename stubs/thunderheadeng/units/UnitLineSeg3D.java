// Stand-in for Thunderhead's shared library class thunderheadeng.units.UnitLineSeg3D:
// a line segment whose end points carry a length unit.
package thunderheadeng.units;

import java.io.Serializable;

public class UnitLineSeg3D implements Serializable {
	private static final long serialVersionUID = 1L;

	private final UnitPoint3D d_p1;
	private final UnitPoint3D d_p2;

	/** The segment from p1 to p2. */
	public UnitLineSeg3D(UnitPoint3D p1, UnitPoint3D p2) {
		d_p1 = p1;
		d_p2 = p2;
	}

	/** The first end. */
	public UnitPoint3D getP1() {
		return d_p1;
	}

	/** The second end. */
	public UnitPoint3D getP2() {
		return d_p2;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnitLineSeg3D))
			return false;
		UnitLineSeg3D other = (UnitLineSeg3D) obj;
		return d_p1.equals(other.d_p1) && d_p2.equals(other.d_p2);
	}

	@Override
	public int hashCode() {
		return 31 * d_p1.hashCode() + d_p2.hashCode();
	}

	@Override
	public String toString() {
		return "[" + d_p1 + " - " + d_p2 + "]";
	}
}
