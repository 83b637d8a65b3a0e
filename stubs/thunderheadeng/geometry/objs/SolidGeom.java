// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.SolidGeom:
// faces that together close a solid.
package thunderheadeng.geometry.objs;

import java.util.Collection;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

public class SolidGeom implements IProxyGeom {
	private static final long serialVersionUID = 1L;

	private final IGeom d_base;

	/** The solid the faces of the geometry close. */
	public SolidGeom(IGeom base) {
		d_base = base;
	}

	@Override
	public IGeom getBase() {
		return d_base;
	}

	@Override
	public boolean canExplode() {
		return true;
	}

	/** Adds the pieces of the faces. */
	@Override
	public Collection<IGeom> explode(Collection<IGeom> lst) {
		if (d_base.canExplode())
			return d_base.explode(lst);
		lst.add(d_base);
		return lst;
	}

	@Override
	public int getNumPrims(int maxType) {
		return d_base.getNumPrims(maxType);
	}

	@Override
	public AABox getBoundingBox(AABox total) {
		return d_base.getBoundingBox(total);
	}

	@Override
	public IGeom transform(TransformInfo xform, int flags) {
		return xform.isIdentity() ? this : new SolidGeom(d_base.transform(xform, flags));
	}

	@Override
	public boolean isShell() {
		return false;
	}

	@Override
	public IGeom optimize(IPointOptimizer opter) {
		IGeom b = d_base.optimize(opter);
		return b == d_base ? this : new SolidGeom(b);
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && d_base.equals(((SolidGeom) obj).d_base);
	}

	@Override
	public int hashCode() {
		return d_base.hashCode() + 17;
	}
}
