package eltabex.domain;

import java.awt.Color;

import javax.vecmath.Point3d;

import eltabex.geom.Geometry;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitPoint3D;

/**
 * An FDS MESH: a box divided into cells, the same number along each axis.
 */
public class Grid extends NamedPyroObject implements IPyroGeomSrc {
	private static final long serialVersionUID = 1L;

	private static final Color s_color = new Color(0x626262);

	private GridGeom d_geom;

	/**
	 * @param min the least corner
	 * @param max the greatest corner
	 * @param xDivs the number of cells along x (I in FDS)
	 */
	public Grid(String name, UnitPoint3D min, UnitPoint3D max, int xDivs, int yDivs, int zDivs) {
		super(name);
		d_geom = new GridGeom(new AABox(min.getPoint3dValue(Geometry.LU), max.getPoint3dValue(Geometry.LU)), xDivs,
				yDivs, zDivs);
	}

	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(d_geom);
	}

	/**
	 * Takes the mesh's new box; a plain box keeps the mesh's numbers of cells.
	 */
	public void setGeom(IGeomNode node) {
		IGeom geom = node.flatten().getLocalGeom();
		if (geom instanceof GridGeom)
			d_geom = (GridGeom) geom;
		else if (geom instanceof AABoxGeom)
			d_geom = new GridGeom(geom.getBoundingBox(new AABox()), d_geom.xDivs, d_geom.yDivs, d_geom.zDivs);
		else
			return;
		changedEvt();
	}

	/** The mesh's box, drawn as its edges. */
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return new DisplayGeom(getGeom(), new IPrimProps.Edge(s_color, 1.0, IPrimProps.DEF_STIPPLE, 0));
	}

	/**
	 * The geometry of a mesh: its box and its numbers of cells along each axis.
	 */
	public static class GridGeom extends AABoxGeom {
		private static final long serialVersionUID = 1L;

		public final int xDivs, yDivs, zDivs;

		public GridGeom(AABox box, int xDivs, int yDivs, int zDivs) {
			super(box);
			this.xDivs = xDivs;
			this.yDivs = yDivs;
			this.zDivs = zDivs;
		}

		/** The number of cells along the axis (0 x, 1 y, 2 z). */
		public int getDivisions(int axis) {
			return axis == 0 ? xDivs : axis == 1 ? yDivs : zDivs;
		}

		/** The least coordinate of the mesh along the axis. */
		public double getMin(int axis) {
			return axis == 0 ? min.x : axis == 1 ? min.y : min.z;
		}

		/** The greatest coordinate of the mesh along the axis. */
		public double getMax(int axis) {
			return axis == 0 ? max.x : axis == 1 ? max.y : max.z;
		}

		/** The coordinate of cell boundary i (0 to divisions) along the axis. */
		public double getLine(int axis, int i) {
			double lo = getMin(axis);
			return lo + (getMax(axis) - lo) * i / getDivisions(axis);
		}

		@Override
		public boolean equals(Object obj) {
			return super.equals(obj) && xDivs == ((GridGeom) obj).xDivs && yDivs == ((GridGeom) obj).yDivs
					&& zDivs == ((GridGeom) obj).zDivs;
		}

		@Override
		public int hashCode() {
			return super.hashCode() * 31 + (xDivs * 31 + yDivs) * 31 + zDivs;
		}
	}

}
