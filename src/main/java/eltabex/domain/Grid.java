package eltabex.domain;

import java.awt.Color;
import java.util.Collection;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.geom.Geometry;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * An FDS MESH: a box divided into cells, the same number along each axis. It
 * keeps the parameters of its record that EltaBex doesn't edit (custom
 * parameters).
 */
public class Grid extends NamedPyroObject implements IPyroGeomSrc, ICustomFDSPropsContainer {
	private static final long serialVersionUID = 1L;

	private static final Color s_color = new Color(0x626262);

	private GridGeom d_geom;
	private boolean d_visible = true;
	/** FDS+Evac mesh settings of older models (EVACUATION, EVAC_HUMANS, EVAC_Z_OFFSET). */
	private boolean d_evacuation;
	private boolean d_evacHumans;
	private UnitDouble d_evacZOffset = new UnitDouble(1.0, SI.METER);
	/** Whether the mesh's time step follows the others' (SYNCHRONIZE of FDS before 6.3). */
	private boolean d_syncTimeStep = true;
	private CustomFDSProps d_customProps = CustomFDSProps.EMPTY;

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

	/** The least corner, in {@link Geometry#LU}. */
	public UnitPoint3D getMinPoint() {
		return new UnitPoint3D(d_geom.min, Geometry.LU);
	}

	/** The greatest corner, in {@link Geometry#LU}. */
	public UnitPoint3D getMaxPoint() {
		return new UnitPoint3D(d_geom.max, Geometry.LU);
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

	/** Whether the mesh is an FDS+Evac evacuation mesh (older models). */
	public boolean getEvacuation() {
		return d_evacuation;
	}

	public void setEvacuation(boolean evacuation) {
		d_evacuation = evacuation;
	}

	/** Whether FDS+Evac puts persons in the mesh (older models). */
	public boolean getEvacHumans() {
		return d_evacHumans;
	}

	public void setEvacHumans(boolean evacHumans) {
		d_evacHumans = evacHumans;
	}

	/** The height of the evacuation plane above the floor (older models). */
	public UnitDouble getEvacZOffset() {
		return d_evacZOffset;
	}

	public void setEvacZOffset(UnitDouble offset) {
		d_evacZOffset = offset;
	}

	/** Whether the mesh's time step follows the other meshes' (SYNCHRONIZE, before FDS 6.3). */
	public boolean syncTimeStep() {
		return d_syncTimeStep;
	}

	/** Whether the mesh is shown (in the model and in the results' geometry). */
	public boolean isVisible() {
		return d_visible;
	}

	public void setVisible(boolean visible) {
		if (visible == d_visible)
			return;
		d_visible = visible;
		changedEvt(eltabex.PyroMod.EVT_VISIBILITY_CHANGED);
	}

	/** The mesh's box, drawn as its edges. */
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return new DisplayGeom(getGeom(), new IPrimProps.Edge(s_color, 1.0, IPrimProps.DEF_STIPPLE, 0));
	}

	@Override
	public void getCustomFDSTypes(Collection<String> types) {
		types.add("MESH");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String type) {
		return d_customProps == null ? CustomFDSProps.EMPTY : d_customProps; // null in meshes saved before
	}

	@Override
	public void setCustomFDSProps(String type, CustomFDSProps props) {
		if (getCustomFDSProps(type).equals(props))
			return;
		d_customProps = props;
		changedEvt();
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
