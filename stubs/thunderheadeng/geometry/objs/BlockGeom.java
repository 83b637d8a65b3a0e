// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.BlockGeom:
// an axis-aligned block, the solid of FDS OBST and of box-shaped regions.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

public class BlockGeom extends AABoxGeom {
	private static final long serialVersionUID = 1L;

	public BlockGeom(Point3d min, Point3d max, short swizzle) {
		super(min, max, swizzle);
	}

	@Override
	AABoxGeom newBox(Point3d min, Point3d max, short swizzle) {
		return new BlockGeom(min, max, swizzle);
	}
}
