// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.ExtrudedPoly:
// a slab, the solid a flat polygon sweeps when moved along a vector (immutable).
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

public class ExtrudedPoly implements IGeom {
	private static final long serialVersionUID = 1L;

	/** The base polygon. */
	public final IPolygon poly;
	/** The vector the base is swept along, in the polygon's coordinates. */
	public final Vector3d extrusion;

	public ExtrudedPoly(IPolygon poly, Vector3d extrusion) {
		this.poly = poly;
		this.extrusion = new Vector3d(extrusion);
	}

	/**
	 * The faces, facing out: the base (face 1), the base moved by the
	 * extrusion (face 2), then a side for each edge of each loop of the base.
	 */
	List<IPolygon> getFaces() {
		Point3d[][] loops = PolyUtil.getLoops(poly, false);
		// the solid lies in front of the base when the extrusion goes the way the base faces
		boolean front = poly.getNormal(false).dot(extrusion) >= 0;
		Point3d[][] bottom = new Point3d[loops.length][];
		Point3d[][] top = new Point3d[loops.length][];
		for (int l = 0; l < loops.length; l++) {
			Point3d[] moved = new Point3d[loops[l].length];
			for (int i = 0; i < moved.length; i++) {
				moved[i] = new Point3d(loops[l][i]);
				moved[i].add(extrusion);
			}
			bottom[l] = front ? reversed(loops[l]) : loops[l];
			top[l] = front ? moved : reversed(moved);
		}
		List<IPolygon> faces = new ArrayList<IPolygon>();
		faces.add(PolyUtil.newPoly(bottom));
		faces.add(PolyUtil.newPoly(top));
		for (Point3d[] loop : loops) {
			for (int i = 0, n = loop.length; i < n; i++) {
				Point3d a = loop[i], b = loop[(i + 1) % n];
				Point3d a2 = new Point3d(a), b2 = new Point3d(b);
				a2.add(extrusion);
				b2.add(extrusion);
				faces.add(front ? new Quad(a, b, b2, a2) : new Quad(a, a2, b2, b));
			}
		}
		return faces;
	}

	/** The loop run the other way from the same first point. */
	private static Point3d[] reversed(Point3d[] loop) {
		int n = loop.length;
		Point3d[] ret = new Point3d[n];
		for (int i = 0; i < n; i++)
			ret[(n - i) % n] = loop[i];
		return ret;
	}

	@Override
	public boolean canExplode() {
		return true;
	}

	/** Adds the faces (see getFaces: base, top, sides). */
	@Override
	public Collection<IGeom> explode(Collection<IGeom> lst) {
		lst.addAll(getFaces());
		return lst;
	}

	/** Faces: the base, the top and one side per edge. */
	@Override
	public int getNumPrims(int maxType) {
		return (maxType & 1) != 0 ? 2 + PolyUtil.getNumVerts(poly) : 0;
	}

	@Override
	public AABox getBoundingBox(AABox total) {
		for (Point3d p : PolyUtil.getAllVerts(poly, true)) {
			total.add(p);
			p.add(extrusion);
			total.add(p);
		}
		return total;
	}

	/** The slab of the moved base, swept along the moved extrusion. */
	@Override
	public IGeom transform(TransformInfo xform, int flags) {
		if (xform.isIdentity())
			return this;
		Matrix4d m = xform.getMatrix();
		Vector3d ext = new Vector3d();
		m.transform(extrusion, ext);
		return new ExtrudedPoly((IPolygon) poly.transform(xform, flags), ext);
	}

	@Override
	public boolean isShell() {
		return false;
	}

	@Override
	public IGeom optimize(IPointOptimizer opter) {
		IPolygon p = (IPolygon) poly.optimize(opter);
		return p == poly ? this : new ExtrudedPoly(p, extrusion);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ExtrudedPoly))
			return false;
		ExtrudedPoly o = (ExtrudedPoly) obj;
		return extrusion.equals(o.extrusion) && PolyUtil.polysEqual(poly, o.poly);
	}

	@Override
	public int hashCode() {
		return extrusion.hashCode() * 31 + PolyUtil.getNumVerts(poly);
	}
}
