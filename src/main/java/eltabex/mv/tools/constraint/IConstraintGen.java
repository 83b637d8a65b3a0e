package eltabex.mv.tools.constraint;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.picking.ISnapConstraint;

/**
 * Makes the constraint a tool keeps its next picked point to, from the point
 * picked before it (such as the plane level with it).
 */
public interface IConstraintGen {
	/**
	 * @param lastPoint the point picked before; null when none was
	 * @return the constraint; null for none
	 */
	ISnapConstraint generate(Point3d lastPoint);
}
