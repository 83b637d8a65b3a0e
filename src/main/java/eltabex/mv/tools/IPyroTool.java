package eltabex.mv.tools;

import eltabex.mv.tools.constraint.IConstraintGen;

/**
 * A tool of the model view that picks points: the constraint it keeps the
 * points to can be chosen (from its popup menu).
 */
public interface IPyroTool {
	/** What makes the constraint of the next point picked. */
	IConstraintGen getConstraintGen();

	/**
	 * Sets what makes the constraint of the points picked from now on.
	 */
	void setConstraintGen(IConstraintGen gen);

	/** Redraws what the tool shows on the model view. */
	void repaintSurface();
}
