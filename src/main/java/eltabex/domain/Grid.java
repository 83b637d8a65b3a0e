package eltabex.domain;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.geom.Geometry;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;

/**
 * An FDS MESH: a box divided into cells along each axis, all of one size or
 * of sizes of their own (a stretched mesh, see {@link GridGeom}). It keeps the
 * parameters of its record that EltaBex doesn't edit (custom parameters).
 */
public class Grid extends NamedPyroObject implements IPyroGeomSrc, ICustomFDSPropsContainer {
	private static final long serialVersionUID = 1L;

	/**
	 * Every mesh's edges are drawn in this one color.
	 */
	private static final Color s_color = new Color(0x626262);

	private GridGeom d_geom;
	private boolean d_visible = true;
	/** FDS+Evac mesh settings of older models (EVACUATION, EVAC_HUMANS, EVAC_Z_OFFSET). */
	private boolean d_evacuation;
	private boolean d_evacHumans;
	/**
	 * The default offset is 1 m.
	 */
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
		// The corners are converted to Geometry.LU. This constructor gives cells of one size along
		// each axis.
		d_geom = new GridGeom(new AABox(min.getPoint3dValue(Geometry.LU), max.getPoint3dValue(Geometry.LU)), xDivs,
				yDivs, zDivs);
	}

	/** A mesh of the geometry (box and cells). */
	public Grid(String name, GridGeom geom) {
		super(name);
		d_geom = geom;
	}

	/**
	 * A mesh whose cells along each axis have the given sizes, in order from
	 * the least corner; the cells are fitted to the box (their sizes are taken
	 * relative to their sum).
	 */
	public Grid(String name, UnitPoint3D min, UnitPoint3D max, UnitDouble[] xDivs, UnitDouble[] yDivs,
			UnitDouble[] zDivs) {
		super(name);
		d_geom = new GridGeom(new AABox(min.getPoint3dValue(Geometry.LU), max.getPoint3dValue(Geometry.LU)),
				toLU(xDivs), toLU(yDivs), toLU(zDivs));
	}

	private static double[] toLU(UnitDouble[] sizes) {
		// Each size is converted to Geometry.LU. A null entry throws.
		double[] ret = new double[sizes.length];
		for (int i = 0; i < sizes.length; i++)
			ret[i] = sizes[i].getValue(Geometry.LU);
		return ret;
	}

	/** The least corner, in {@link Geometry#LU}. */
	public UnitPoint3D getMinPoint() {
		return new UnitPoint3D(d_geom.min, Geometry.LU);
	}

	/** The greatest corner, in {@link Geometry#LU}. */
	public UnitPoint3D getMaxPoint() {
		return new UnitPoint3D(d_geom.max, Geometry.LU);
	}

	/** The mesh's box (a new one each call). */
	public AABox getBounds() {
		return new AABox(d_geom.min, d_geom.max);
	}

	/** The sizes of the cells along x, in order, in {@link Geometry#LU}. */
	public UnitDouble[] getXDivisions() {
		return getDivisions(0);
	}

	public UnitDouble[] getYDivisions() {
		return getDivisions(1);
	}

	public UnitDouble[] getZDivisions() {
		return getDivisions(2);
	}

	private UnitDouble[] getDivisions(int axis) {
		UnitDouble[] ret = new UnitDouble[d_geom.getDivisions(axis)];
		for (int i = 0; i < ret.length; i++)
			ret[i] = new UnitDouble(d_geom.getLine(axis, i + 1) - d_geom.getLine(axis, i), Geometry.LU);
		return ret;
	}

	/** The coordinates of the cell boundaries along x, from min to max, in {@link Geometry#LU}. */
	public UnitDouble[] getXLinePositions() {
		return getLinePositions(0);
	}

	public UnitDouble[] getYLinePositions() {
		return getLinePositions(1);
	}

	public UnitDouble[] getZLinePositions() {
		return getLinePositions(2);
	}

	private UnitDouble[] getLinePositions(int axis) {
		// There is one more boundary than there are cells. The last one is exactly the max corner.
		UnitDouble[] ret = new UnitDouble[d_geom.getDivisions(axis) + 1];
		for (int i = 0; i < ret.length; i++)
			ret[i] = new UnitDouble(d_geom.getLine(axis, i), Geometry.LU);
		return ret;
	}

	/**
	 * A task that refines (multiplier above 1) or coarsens (below 1) the
	 * mesh's cells, keeping its box. Refining splits each cell into
	 * round(multiplier) equal cells, so a stretched mesh stays stretched;
	 * coarsening makes round(cells * multiplier) cells of one size (at least
	 * one). An axis of a single cell (a 2-D mesh) keeps it. Undoing gives the
	 * mesh back its cells.
	 */
	public Task taskRefine(final double multiplier) {
		return new AUndoableTask() {
			private GridGeom d_old;

			public void run() {
				// The old geometry is kept for undo. refine builds a new one and never changes the
				// old.
				d_old = d_geom;
				d_geom = d_old.refine(multiplier);
				changedEvt();
			}

			public void undo() {
				d_geom = d_old;
				changedEvt();
			}
		};
	}

	public IGeomNode getGeom() {
		// Each call returns a new node for the current geometry.
		return GeomNodeUtil.newNode(d_geom);
	}

	/**
	 * Takes the mesh's new box; a plain box keeps the mesh's cells, stretched
	 * to fit it.
	 */
	public void setGeom(IGeomNode node) {
		// Any other kind of geometry is ignored, without a change event.
		IGeom geom = node.flatten().getLocalGeom();
		if (geom instanceof GridGeom)
			d_geom = (GridGeom) geom;
		else if (geom instanceof AABoxGeom)
			d_geom = d_geom.fitTo(geom.getBoundingBox(new AABox()));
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
		// Setting the same value fires no event.
		if (visible == d_visible)
			return;
		d_visible = visible;
		// Fires a visibility event rather than a plain change.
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
		// Equal parameters fire no event. A null argument is stored as null and read back as
		// EMPTY.
		if (getCustomFDSProps(type).equals(props))
			return;
		d_customProps = props;
		changedEvt();
	}

	/**
	 * The geometry of a mesh: its box and its cells along each axis. The cells
	 * along an axis are all of one size, or (a stretched mesh, FDS's TRNX,
	 * TRNY, TRNZ) each of its own size: then the coordinates of the cell
	 * boundaries are kept.
	 */
	public static class GridGeom extends AABoxGeom {
		private static final long serialVersionUID = 1L;

		/** How far cell sizes along an axis may differ, relative to the axis' length, and be one size. */
		private static final double UNIFORM_TOL = 1e-9;

		public final int xDivs, yDivs, zDivs;
		/**
		 * For each axis whose cells differ in size, the coordinates of the cell
		 * boundaries (divisions + 1, min to max); null for an axis of cells of
		 * one size, and null for none.
		 */
		private final double[][] d_lines;

		public GridGeom(AABox box, int xDivs, int yDivs, int zDivs) {
			super(box);
			this.xDivs = xDivs;
			this.yDivs = yDivs;
			this.zDivs = zDivs;
			// Null lines mean the cells along every axis are of one size.
			d_lines = null;
		}

		/**
		 * The box divided, along each axis, into cells of the given sizes taken
		 * relative to their sum.
		 */
		public GridGeom(AABox box, double[] xSizes, double[] ySizes, double[] zSizes) {
			super(box);
			double[][] sizes = { xSizes, ySizes, zSizes };
			this.xDivs = xSizes.length;
			this.yDivs = ySizes.length;
			this.zDivs = zSizes.length;
			double[][] lines = new double[3][];
			boolean stretched = false;
			for (int a = 0; a < 3; a++) {
				lines[a] = toLines(sizes[a], getMin(a), getMax(a));
				// If any axis is stretched, all three arrays are kept, with null for the uniform
				// axes. d_lines is null only when no axis is stretched.
				stretched |= lines[a] != null;
			}
			d_lines = stretched ? lines : null;
		}

		/** The boundaries of cells of the sizes fitted to lo..hi; null when they are all of one size. */
		private static double[] toLines(double[] sizes, double lo, double hi) {
			// With no cells, there would be no average size to divide by.
			if (sizes.length == 0)
				throw new IllegalArgumentException("A mesh needs a cell along each axis");
			double sum = 0;
			for (double s : sizes)
				sum += s;
			boolean uniform = true;
			// Each size may differ from the average by at most UNIFORM_TOL times the sum. For {1,
			// 2, 1}, the average is 4/3 and the 2 is off by 2/3, so the axis is stretched.
			for (double s : sizes)
				uniform &= Math.abs(s - sum / sizes.length) <= UNIFORM_TOL * sum;
			if (uniform)
				return null;
			double[] lines = new double[sizes.length + 1];
			double cum = 0;
			lines[0] = lo;
			for (int i = 0; i < sizes.length; i++) {
				cum += sizes[i];
				// For example, sizes {1, 2, 1} on 0..8 give boundaries 0, 2, 6 and 8. The last one
				// is set to hi itself, so rounding never moves the mesh's edge.
				lines[i + 1] = i == sizes.length - 1 ? hi : lo + (hi - lo) * cum / sum;
			}
			return lines;
		}

		/** A mesh stays square to the axes: it turns only by right angles about them. */
		@Override
		public IDOF getDOF() {
			return IDOF.ALIGNED;
		}

		/** The number of cells along the axis (0 x, 1 y, 2 z). */
		public int getDivisions(int axis) {
			// Any axis other than 0 or 1 is taken as z.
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

		/** Whether the cells along the axis are all of one size. */
		public boolean isUniform(int axis) {
			return d_lines == null || d_lines[axis] == null;
		}

		/** The coordinate of cell boundary i (0 to divisions) along the axis. */
		public double getLine(int axis, int i) {
			if (!isUniform(axis))
				return d_lines[axis][i];
			double lo = getMin(axis);
			// The last boundary returns max itself, so rounding can't move it. For example, 3
			// cells on 0..1 give 0, 1/3, 2/3 and 1.
			return i == getDivisions(axis) ? getMax(axis) : lo + (getMax(axis) - lo) * i / getDivisions(axis);
		}

		/** The sizes of the cells along the axis. */
		private double[] getSizes(int axis) {
			double[] ret = new double[getDivisions(axis)];
			for (int i = 0; i < ret.length; i++)
				ret[i] = getLine(axis, i + 1) - getLine(axis, i);
			return ret;
		}

		/** The same cells stretched to fit another box. */
		GridGeom fitTo(AABox box) {
			// The relative sizes are kept: {1, 2, 1} on 0..8 fitted to 0..4 gives boundaries 0, 1,
			// 3 and 4.
			return new GridGeom(box, getSizes(0), getSizes(1), getSizes(2));
		}

		/** The cells refined or coarsened (see {@link Grid#taskRefine}). */
		GridGeom refine(double multiplier) {
			double[][] sizes = new double[3][];
			for (int a = 0; a < 3; a++) {
				int n = getDivisions(a);
				// A single cell stays single, so a 2-D mesh stays 2-D.
				if (n == 1) {
					sizes[a] = new double[] { 1 };
				} else if (multiplier >= 1) {
					// The multiplier is rounded: 1.4 gives 1, so no change, and 2.6 gives 3.
					int k = (int) Math.max(1, Math.round(multiplier));
					double[] old = getSizes(a);
					sizes[a] = new double[n * k];
					// Each old cell is split into k equal cells, keeping its share of the axis.
					// With k = 3, 4 cells become 12.
					for (int i = 0; i < sizes[a].length; i++)
						sizes[a][i] = old[i / k] / k;
				} else {
					// The rounded count is at least 1. For example, 10 × 0.5 gives 5 cells, and 3
					// × 0.1 rounds to 0, which becomes 1.
					sizes[a] = new double[(int) Math.max(1, Math.round(n * multiplier))];
					// Equal sizes make the axis uniform again, so coarsening drops any stretching.
					Arrays.fill(sizes[a], 1);
				}
			}
			return new GridGeom(new AABox(min, max), sizes[0], sizes[1], sizes[2]);
		}

		@Override
		public boolean equals(Object obj) {
			// The boundaries are compared exactly, with Arrays.deepEquals; two null arrays count
			// as equal.
			return super.equals(obj) && xDivs == ((GridGeom) obj).xDivs && yDivs == ((GridGeom) obj).yDivs
					&& zDivs == ((GridGeom) obj).zDivs && Arrays.deepEquals(d_lines, ((GridGeom) obj).d_lines);
		}

		@Override
		public int hashCode() {
			// The boundaries are left out of the hash. Meshes that differ only in stretching share
			// a hash, which equals allows.
			return super.hashCode() * 31 + (xDivs * 31 + yDivs) * 31 + zDivs;
		}
	}

}
