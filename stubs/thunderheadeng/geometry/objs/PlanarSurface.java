// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.PlanarSurface:
// a whole (unbounded) plane, such as a tool draws to place a slice. It has
// no primitive to show and no bounds to add.
package thunderheadeng.geometry.objs;

import java.util.Collection;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.transform.TransformInfo;

public class PlanarSurface implements IGeom {
	private static final long serialVersionUID = 1L;

	public final Plane3d plane;

	public PlanarSurface(Plane3d plane) {
		this.plane = plane;
	}

	@Override
	public boolean canExplode() {
		return false;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> lst) {
		lst.add(this);
		return lst;
	}

	@Override
	public int getNumPrims(int maxType) {
		return 0;
	}

	@Override
	public AABox getBoundingBox(AABox total) {
		return total;
	}

	@Override
	public IGeom transform(TransformInfo xform, int flags) {
		return xform.isIdentity() ? this : new PlanarSurface(plane.transformBy(xform.getMatrix()));
	}

	@Override
	public boolean isShell() {
		return true;
	}

	@Override
	public IGeom optimize(IPointOptimizer opter) {
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && plane.equals(((PlanarSurface) obj).plane);
	}

	@Override
	public int hashCode() {
		return plane.hashCode();
	}
}
