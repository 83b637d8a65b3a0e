// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.EmptyGeom:
// geometry with nothing in it.
package thunderheadeng.geometry.objs;

import java.util.Collection;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

public final class EmptyGeom implements IGeom {
	private static final long serialVersionUID = 1L;

	public static final EmptyGeom INSTANCE = new EmptyGeom();

	private EmptyGeom() {
	}

	/** Keeps the one instance when read back from a saved model. */
	private Object readResolve() {
		return INSTANCE;
	}

	@Override
	public boolean canExplode() {
		return true;
	}

	/** Adds nothing. */
	@Override
	public Collection<IGeom> explode(Collection<IGeom> lst) {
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
		return this;
	}

	@Override
	public boolean isShell() {
		return true;
	}

	@Override
	public IGeom optimize(IPointOptimizer opter) {
		return this;
	}
}
