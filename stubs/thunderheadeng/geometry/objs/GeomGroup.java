// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.GeomGroup:
// geometry made of other pieces, in order.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

public class GeomGroup implements IGeom {
	private static final long serialVersionUID = 1L;

	/** The pieces (not to be changed). */
	public final List<IGeom> children;

	public GeomGroup(Collection<? extends IGeom> children) {
		this.children = Collections.unmodifiableList(new ArrayList<IGeom>(children));
	}

	@Override
	public boolean canExplode() {
		return true;
	}

	/** Adds the pieces. */
	@Override
	public Collection<IGeom> explode(Collection<IGeom> lst) {
		lst.addAll(children);
		return lst;
	}

	@Override
	public int getNumPrims(int maxType) {
		int n = 0;
		for (IGeom g : children)
			n += g.getNumPrims(maxType);
		return n;
	}

	@Override
	public AABox getBoundingBox(AABox total) {
		for (IGeom g : children)
			g.getBoundingBox(total);
		return total;
	}

	@Override
	public IGeom transform(TransformInfo xform, int flags) {
		if (xform.isIdentity())
			return this;
		List<IGeom> moved = new ArrayList<IGeom>(children.size());
		for (IGeom g : children)
			moved.add(g.transform(xform, flags));
		return new GeomGroup(moved);
	}

	/** A shell when any piece is (a group of solids is solid). */
	@Override
	public boolean isShell() {
		for (IGeom g : children) {
			if (g.isShell())
				return true;
		}
		return children.isEmpty();
	}

	@Override
	public GeomGroup optimize(IPointOptimizer opter) {
		List<IGeom> opt = new ArrayList<IGeom>(children.size());
		boolean changed = false;
		for (IGeom g : children) {
			IGeom o = g.optimize(opter);
			changed |= o != g;
			opt.add(o);
		}
		return changed ? new GeomGroup(opt) : this;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && children.equals(((GeomGroup) obj).children);
	}

	@Override
	public int hashCode() {
		return children.hashCode();
	}
}
