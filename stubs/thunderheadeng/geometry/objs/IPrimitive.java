// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.objs.IPrimitive:
// geometry that is a single primitive.
package thunderheadeng.geometry.objs;

import java.util.Collection;

public interface IPrimitive extends IGeom {
	@Override
	default boolean canExplode() {
		return false;
	}

	@Override
	default Collection<IGeom> explode(Collection<IGeom> lst) {
		lst.add(this);
		return lst;
	}

	@Override
	default boolean isShell() {
		return true;
	}
}
