package eltabex.mv.snappers;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectCollector;

/**
 * A snapper that is a regular grid of points: besides its points it offers
 * the cell of the grid a ray passes through (the square of the grid around
 * where the ray crosses the grid's plane).
 */
public interface IGridSnapper extends ISnapper {
	/** Gives the collector the face of the grid cell the ray passes through, if it meets one. */
	void pickCells(IIsectCollector collector, Point3d ptStart, Vector3d vUnitDir, ITest<AABox> boxTest);
}
