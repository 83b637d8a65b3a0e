package eltabex.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.domain.geom.Vent;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;

/**
 * Merging of meshes: the outside of the space a set of meshes fill, as the
 * parts of the meshes' faces that lie on it. Where meshes touch or overlap,
 * their faces are inside and left out; a face two meshes share on the
 * outside is given to the first of them; the vents lying on the outside are
 * cut out of it (an opening, or a patch drawn by the vent itself).
 */
public final class GridMergeUtil {
	/** How far apart coordinates may be and still be taken for the same (m). */
	private static final double TOL = 1e-6;

	/** The id of the edge group of the edges on an outline (see Model). */
	private static final int OUTLINE_GROUP = 1;

	private GridMergeUtil() {
	}

	/** The outside of merged meshes. */
	public static final class MergeResult {
		/** The part of the outside on each mesh that has one, in the order of the meshes. */
		public final Map<Grid, BoundaryInfo> faces;

		MergeResult(Map<Grid, BoundaryInfo> faces) {
			this.faces = faces;
		}
	}

	/** The part of the outside of merged meshes that lies on one mesh's faces. */
	public static final class BoundaryInfo {
		/**
		 * Flat faces of rectangles, facing out of the mesh. The points of
		 * their loops include each point where the outline of the part
		 * changes along their edges, so that each edge of a face is wholly
		 * on the outline or wholly inside.
		 */
		public final List<Face> faces;
		/**
		 * The edges of the faces on the outline of the part (the creases of
		 * the mesh's box and the borders of what was left out), held by
		 * identity.
		 */
		public final Set<Edge> boundaryEdges;

		BoundaryInfo(List<Face> faces, Set<Edge> boundaryEdges) {
			this.faces = faces;
			this.boundaryEdges = boundaryEdges;
		}
	}

	/**
	 * The outside of the space the meshes fill, by mesh, with the enabled
	 * vents that lie on it cut out.
	 */
	public static MergeResult mergeGrids(Collection<Grid> grids, Collection<Vent> vents) {
		// Copied to a list so each mesh has an index; a face two meshes share on the outside goes
		// to the mesh with the lower index.
		List<Grid> gridList = new ArrayList<Grid>(grids);
		List<AABox> boxes = new ArrayList<AABox>(gridList.size());
		for (Grid g : gridList)
			boxes.add(g.getBounds());

		List<AABox> ventBoxes = new ArrayList<AABox>();
		for (Vent v : vents) {
			// Disabled vents cut nothing.
			if (v.isEnabled())
				ventBoxes.add(v.getGeom().getBoundingBox(new AABox()));
		}

		// Keeps the meshes in the order they were given.
		Map<Grid, BoundaryInfo> ret = new LinkedHashMap<Grid, BoundaryInfo>();
		for (int gi = 0; gi < gridList.size(); gi++) {
			Model model = new Model();
			for (int axis = 0; axis < 3; axis++) {
				addSide(model, boxes, gi, axis, -1, ventBoxes);
				addSide(model, boxes, gi, axis, 1, ventBoxes);
			}
			List<Face> faces = new ArrayList<Face>(model.getFaces());
			// A mesh whose sides are all covered or cut out gets no entry.
			if (faces.isEmpty())
				continue;

			// Compared by identity, as BoundaryInfo promises, whatever Edge.equals does.
			Set<Edge> outline = Collections.newSetFromMap(new IdentityHashMap<Edge, Boolean>());
			for (Face f : faces) {
				for (FaceLoop loop : f.edgeLoops) {
					for (EdgeUse use : loop.edges) {
						// Only addRect puts an edge in the outline group.
						if (NmtUtil.findGroup(use.edge.groups, OUTLINE_GROUP))
							outline.add(use.edge);
					}
				}
			}
			ret.put(gridList.get(gi), new BoundaryInfo(faces, outline));
		}
		return new MergeResult(ret);
	}

	private static double get(Point3d p, int axis) {
		return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
	}

	/** A rectangle of a plane square to an axis, in the plane's coordinates u and v. */
	private static final class Rect {
		final double u0, v0, u1, v1;

		Rect(double u0, double v0, double u1, double v1) {
			this.u0 = u0;
			this.v0 = v0;
			this.u1 = u1;
			this.v1 = v1;
		}

		/** The box's rectangle along the axes u and v. */
		Rect(AABox box, int u, int v) {
			this(get(box.getMin(), u), get(box.getMin(), v), get(box.getMax(), u), get(box.getMax(), v));
		}

		/** The part of this rectangle in the other one; null when they share no area. */
		Rect clip(Rect r) {
			double a0 = Math.max(u0, r.u0), b0 = Math.max(v0, r.v0);
			double a1 = Math.min(u1, r.u1), b1 = Math.min(v1, r.v1);
			// Rectangles that only touch, or overlap by no more than TOL, share no area.
			if (a1 - a0 <= TOL || b1 - b0 <= TOL)
				return null;
			return new Rect(a0, b0, a1, b1);
		}

		boolean contains(double u, double v) {
			// Strict, so a point on the rectangle's border is outside it.
			return u > u0 && u < u1 && v > v0 && v < v1;
		}
	}

	/**
	 * Adds to the model the part of the side of mesh gi (side -1 or 1 along
	 * the axis) that lies on the outside: what no other mesh covers from
	 * outside, no earlier mesh also has on its own side, and no vent covers.
	 */
	private static void addSide(Model model, List<AABox> boxes, int gi, int axis, int side, List<AABox> ventBoxes) {
		// u and v follow the axis cyclically (axis 0 gives y, z; axis 2 gives x, y), so u, v and
		// the axis are right-handed.
		int u = (axis + 1) % 3, v = (axis + 2) % 3;
		AABox box = boxes.get(gi);
		double c = side < 0 ? get(box.getMin(), axis) : get(box.getMax(), axis);
		Rect face = new Rect(box, u, v);
		// A mesh that is flat across u or v has no area on this side.
		if (face.u1 - face.u0 <= TOL || face.v1 - face.v0 <= TOL)
			return;

		List<Rect> cuts = new ArrayList<Rect>();
		for (int hi = 0; hi < boxes.size(); hi++) {
			if (hi == gi)
				continue;
			AABox h = boxes.get(hi);
			double lo = get(h.getMin(), axis), hiC = get(h.getMax(), axis);
			// For side 1 at c = 2, a mesh spanning 2 to 4 (or 1 to 4) along the axis lies against
			// the side from outside and hides it; one ending at 2 does not.
			boolean coversOutside = side > 0 ? lo <= c + TOL && hiC > c + TOL : hiC >= c - TOL && lo < c - TOL;
			// An earlier mesh with its own side on the same plane, facing the same way, keeps the
			// shared part, and this mesh drops it.
			boolean sameSide = hi < gi && (side > 0 ? Math.abs(hiC - c) <= TOL && lo < c - TOL
					: Math.abs(lo - c) <= TOL && hiC > c + TOL);
			if (coversOutside || sameSide) {
				Rect r = face.clip(new Rect(h, u, v));
				if (r != null)
					cuts.add(r);
			}
		}
		for (AABox vb : ventBoxes) {
			// Only a vent that is flat across the axis and lies on the side's plane is cut out,
			// whichever way the side faces.
			if (get(vb.getMax(), axis) - get(vb.getMin(), axis) > TOL
					|| Math.abs(get(vb.getMin(), axis) - c) > TOL)
				continue;
			Rect r = face.clip(new Rect(vb, u, v));
			if (r != null)
				cuts.add(r);
		}

		// the lines of the cuts divide the side into cells, each kept or cut whole
		double[] us = lines(face.u0, face.u1, cuts, true);
		double[] vs = lines(face.v0, face.v1, cuts, false);
		int nu = us.length - 1, nv = vs.length - 1;
		boolean[][] kept = new boolean[nu][nv];
		boolean any = false;
		for (int i = 0; i < nu; i++) {
			for (int j = 0; j < nv; j++) {
				double cu = (us[i] + us[i + 1]) / 2, cv = (vs[j] + vs[j + 1]) / 2;
				boolean cut = false;
				for (Rect r : cuts) {
					if (r.contains(cu, cv)) {
						cut = true;
						break;
					}
				}
				kept[i][j] = !cut;
				any |= !cut;
			}
		}
		// Nothing is added when every cell is cut.
		if (!any)
			return;

		// the kept cells, joined into rectangles
		Plane3d plane = new Plane3d(axis == 0 ? side : 0, axis == 1 ? side : 0, axis == 2 ? side : 0, -side * c);
		boolean[][] used = new boolean[nu][nv];
		// Greedy: from the lowest free cell, grow along u, then upwards while the whole span stays
		// free; each kept cell ends up in exactly one rectangle.
		for (int j = 0; j < nv; j++) {
			for (int i = 0; i < nu; i++) {
				if (!kept[i][j] || used[i][j])
					continue;
				int i1 = i;
				while (i1 + 1 < nu && kept[i1 + 1][j] && !used[i1 + 1][j])
					i1++;
				int j1 = j;
				while (j1 + 1 < nv && rowFree(kept, used, i, i1, j1 + 1))
					j1++;
				for (int a = i; a <= i1; a++)
					Arrays.fill(used[a], j, j1 + 1, true);
				// kept is passed, not used: the outline depends on which cells are cut, not on how
				// the kept ones are grouped.
				addRect(model, plane, axis, side, c, us, vs, kept, i, j, i1, j1);
			}
		}
	}

	/** Whether the cells i0 to i1 of row j are all kept and not yet in a rectangle. */
	private static boolean rowFree(boolean[][] kept, boolean[][] used, int i0, int i1, int j) {
		for (int i = i0; i <= i1; i++) {
			if (!kept[i][j] || used[i][j])
				return false;
		}
		return true;
	}

	/** The sorted coordinates of the side's ends and of the cuts' edges within it, along u or v. */
	private static double[] lines(double lo, double hi, List<Rect> cuts, boolean alongU) {
		List<Double> vals = new ArrayList<Double>();
		vals.add(lo);
		vals.add(hi);
		for (Rect r : cuts) {
			vals.add(alongU ? r.u0 : r.v0);
			vals.add(alongU ? r.u1 : r.v1);
		}
		Collections.sort(vals);
		List<Double> uniq = new ArrayList<Double>();
		for (double d : vals) {
			// Cuts are clipped to the side, so only values off by rounding can fall outside it.
			if (d < lo - TOL || d > hi + TOL)
				continue;
			// A value within TOL of the last kept one is taken as the same line.
			if (uniq.isEmpty() || d - uniq.get(uniq.size() - 1) > TOL)
				uniq.add(d);
		}
		// The ends are set back exactly to lo and hi, since a value just below lo or just above hi
		// may have been kept in their place. Because hi - lo > TOL, at least two lines remain.
		uniq.set(0, lo);
		uniq.set(uniq.size() - 1, hi);
		double[] ret = new double[uniq.size()];
		for (int k = 0; k < ret.length; k++)
			ret[k] = uniq.get(k);
		return ret;
	}

	/**
	 * Adds the rectangle of cells i0..i1, j0..j1 as a face, with a point at
	 * each cell line along its edges; an edge is on the outline when the
	 * cell across it is not kept (or beyond the side).
	 */
	private static void addRect(Model model, Plane3d plane, int axis, int side, double c, double[] us, double[] vs,
			boolean[][] kept, int i0, int j0, int i1, int j1) {
		// There is a point at every cell line along the edges, so a neighbouring rectangle's
		// corner always falls on a point of this loop.
		List<int[]> pts = new ArrayList<int[]>(); // cell line indices (iu, iv), counter-clockwise in (u, v)
		List<Boolean> outline = new ArrayList<Boolean>(); // of the edge from each point to the next
		for (int i = i0; i <= i1; i++) { // bottom, left to right
			pts.add(new int[] { i, j0 });
			outline.add(!isKept(kept, i, j0 - 1));
		}
		for (int j = j0; j <= j1; j++) { // right, upwards
			pts.add(new int[] { i1 + 1, j });
			outline.add(!isKept(kept, i1 + 1, j));
		}
		for (int i = i1; i >= i0; i--) { // top, right to left
			pts.add(new int[] { i + 1, j1 + 1 });
			outline.add(!isKept(kept, i, j1 + 1));
		}
		for (int j = j1; j >= j0; j--) { // left, downwards
			pts.add(new int[] { i0, j + 1 });
			outline.add(!isKept(kept, i0 - 1, j));
		}

		int n = pts.size();
		Point3d[] loop = new Point3d[n];
		List<int[]> edgeGroups = new ArrayList<int[]>(n);
		for (int k = 0; k < n; k++) {
			// counter-clockwise in (u, v) faces +axis: run the other way to face -axis
			int src = side > 0 ? k : (n - k) % n;
			// The edge from loop point k to k + 1 is original edge n - k - 1 run backwards; for k
			// = 0 that is edge n - 1.
			int edge = side > 0 ? k : (2 * n - k - 1) % n;
			double[] p = new double[3];
			p[axis] = c;
			p[(axis + 1) % 3] = us[pts.get(src)[0]];
			p[(axis + 2) % 3] = vs[pts.get(src)[1]];
			loop[k] = new Point3d(p);
			edgeGroups.add(outline.get(edge) ? new int[] { OUTLINE_GROUP } : new int[0]);
		}
		model.addPolygonFace(plane, new Point3d[][] { loop }, new int[] { 0 }, edgeGroups);
	}

	private static boolean isKept(boolean[][] kept, int i, int j) {
		// A cell beyond the side counts as not kept, so the side's own border is always outline.
		return i >= 0 && i < kept.length && j >= 0 && j < kept[i].length && kept[i][j];
	}
}
