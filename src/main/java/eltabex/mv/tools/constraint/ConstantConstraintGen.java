package eltabex.mv.tools.constraint;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.picking.ISnapConstraint;

/**
 * The same constraint whatever was picked before. Two are equal when their
 * constraints are.
 */
public class ConstantConstraintGen implements IConstraintGen {
	private final ISnapConstraint d_constraint;

	public ConstantConstraintGen(ISnapConstraint constraint) {
		d_constraint = constraint;
	}

	@Override
	public ISnapConstraint generate(Point3d lastPoint) {
		// The point picked before is ignored.
		return d_constraint;
	}

	@Override
	public boolean equals(Object obj) {
		// Two generators built from equal constraints are equal, even when they are distinct
		// objects.
		return obj instanceof ConstantConstraintGen && d_constraint.equals(((ConstantConstraintGen) obj).d_constraint);
	}

	@Override
	public int hashCode() {
		// This is consistent with equals: equal constraints give equal hash codes.
		return d_constraint.hashCode();
	}
}
