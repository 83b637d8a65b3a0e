package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

/**
 * An FDS MULT record: makes an array of copies of an object (OBST, HOLE, VENT, ... with
 * MULT_ID). For each copy the bounds XB of the object are moved: the lower and upper x bounds by
 * DX0 + I*DXB(1) and DX0 + I*DXB(2), the y bounds by DY0 + J*DXB(3), DY0 + J*DXB(4), the z
 * bounds by DZ0 + K*DXB(5), DZ0 + K*DXB(6), for I from I_LOWER to I_UPPER, J from J_LOWER to
 * J_UPPER, K from K_LOWER to K_UPPER; DX (DY, DZ), when not zero, gives both x (y, z)
 * increments. When N_LOWER or N_UPPER is given the copies are instead made in sequence, I, J and
 * K all equal to N from N_LOWER to N_UPPER.
 */
public class Multiplier {
	/**
	 * The offsets and increments are in meters; a parameter that isn't given counts as 0.
	 */
	private final double d_dx0, d_dy0, d_dz0;
	private final double[] d_dxb = new double[6];
	private final int d_iLower, d_iUpper, d_jLower, d_jUpper, d_kLower, d_kUpper;
	private final int d_nLower, d_nUpper;
	private final boolean d_sequential;

	public Multiplier(FDSParseRecord rec) {
		d_dx0 = meters(rec.getUnitDouble("DX0", true));
		d_dy0 = meters(rec.getUnitDouble("DY0", true));
		d_dz0 = meters(rec.getUnitDouble("DZ0", true));

		FDSArray<UnitDouble> dxb = rec.getArray("DXB", false);
		for (int i = 0; i < 6; i++) {
			// A missing DXB entry reads as 0.
			d_dxb[i] = meters(dxb.get(i));
		}
		double dx = meters(rec.getUnitDouble("DX", true));
		double dy = meters(rec.getUnitDouble("DY", true));
		double dz = meters(rec.getUnitDouble("DZ", true));
		// A DX other than 0 overrides both x entries of DXB; a DX of 0 leaves DXB as given.
		if (dx != 0) {
			d_dxb[0] = d_dxb[1] = dx;
		}
		if (dy != 0) {
			d_dxb[2] = d_dxb[3] = dy;
		}
		if (dz != 0) {
			d_dxb[4] = d_dxb[5] = dz;
		}

		d_iLower = rec.getInteger("I_LOWER", true);
		d_iUpper = rec.getInteger("I_UPPER", true);
		d_jLower = rec.getInteger("J_LOWER", true);
		d_jUpper = rec.getInteger("J_UPPER", true);
		d_kLower = rec.getInteger("K_LOWER", true);
		d_kUpper = rec.getInteger("K_UPPER", true);
		d_nLower = rec.getInteger("N_LOWER", true);
		d_nUpper = rec.getInteger("N_UPPER", true);
		// Either N bound alone switches to sequential copies; the other bound keeps its default.
		d_sequential = rec.contains("N_LOWER") || rec.contains("N_UPPER");
	}

	private static double meters(UnitDouble ud) {
		return ud == null ? 0 : ud.getValue(SI.METER);
	}

	/**
	 * The copies of the object, in FDS order (K, then J, then I, the last varying fastest), each
	 * with its geometry moved (and stretched, where the upper and lower increments differ) to
	 * its place.
	 *
	 * @return the object's name and the copies
	 */
	@SuppressWarnings("unchecked")
	public <T extends IPyroGeomSrc> Pair<String, List<T>> applyTo(T src) {
		List<T> copies = new ArrayList<T>();
		AABox box = src.getGeom().getBoundingBox(new AABox());
		if (d_sequential) {
			// A lower bound above the upper one gives no copies at all.
			for (int n = d_nLower; n <= d_nUpper; n++) {
				copies.add((T) copy(src, box, n, n, n));
			}
		} else {
			for (int k = d_kLower; k <= d_kUpper; k++) {
				for (int j = d_jLower; j <= d_jUpper; j++) {
					for (int i = d_iLower; i <= d_iUpper; i++) {
						copies.add((T) copy(src, box, i, j, k));
					}
				}
			}
		}
		String name = src instanceof INamed ? ((INamed) src).getName() : "";
		return new Pair<String, List<T>>(name, copies);
	}

	private IPyroGeomSrc copy(IPyroGeomSrc src, AABox box, int i, int j, int k) {
		Point3d min = box.getMin();
		Point3d max = box.getMax();
		// For example, min.x 1, DX0 0, I 2 and DXB(1) 0.5 give a new lower x bound of 2.
		double[] lo = { min.x + d_dx0 + i * d_dxb[0], min.y + d_dy0 + j * d_dxb[2], min.z + d_dz0 + k * d_dxb[4] };
		double[] hi = { max.x + d_dx0 + i * d_dxb[1], max.y + d_dy0 + j * d_dxb[3], max.z + d_dz0 + k * d_dxb[5] };
		double[] oldLo = { min.x, min.y, min.z };
		double[] oldHi = { max.x, max.y, max.z };

		Matrix4d m = new Matrix4d();
		m.setIdentity();
		for (int a = 0; a < 3; a++) {
			double extent = oldHi[a] - oldLo[a];
			// A flat axis, with an extent of at most 1e-12, keeps a scale of 1 rather than
			// dividing by its extent. Its difference between upper and lower increments is then
			// dropped.
			double scale = extent > 1e-12 ? (hi[a] - lo[a]) / extent : 1;
			m.setElement(a, a, scale);
			// The translation maps the old lower bound onto the new one. Old bounds 1 to 2 and new
			// bounds 2 to 4 give a scale of 2 and a translation of 0.
			m.setElement(a, 3, lo[a] - scale * oldLo[a]);
		}
		IPyroGeomSrc c = (IPyroGeomSrc) src.clone();
		c.setGeom(src.getGeom().quickTransform(new TransformInfo(m)));
		return c;
	}
}
