package eltabex.domain.rasterization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ISurfObj;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.ManifoldSolid;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.Pair;

/**
 * Turns objects into blocks on the cells of the meshes, as FDS sees them: the
 * cells whose centres lie inside a solid part, or that a thin part passes
 * through, merged into as few blocks as possible. The model's
 * {@link RasterizationOptions} say which objects are converted and how.
 */
public class FDSRasterization {
	/** The directions of a block's faces, in their order: -x, +x, -y, +y, -z, +z. */
	private static final Vector3d[] s_faceDirs = { new Vector3d(-1, 0, 0), new Vector3d(1, 0, 0),
			new Vector3d(0, -1, 0), new Vector3d(0, 1, 0), new Vector3d(0, 0, -1), new Vector3d(0, 0, 1) };

	private final List<Grid.GridGeom> d_meshes = new ArrayList<Grid.GridGeom>();
	private final RasterizationOptions d_options;

	/**
	 * @param model the model whose options are followed (the defaults when null)
	 * @param grids the objects among which the meshes to rasterize on are
	 */
	public FDSRasterization(PyroMod model, Collection<? extends IPyroObject> grids) {
		// When there is no model, the default options are used.
		d_options = model != null ? model.getRastOptions() : new RasterizationOptions();
		for (IPyroObject o : grids)
			if (o instanceof Grid)
				d_meshes.add((Grid.GridGeom) ((Grid) o).getGeom().flatten().getLocalGeom());
	}

	public RasterizationOptions getRastOptions() {
		return d_options;
	}

	/**
	 * Whether the object is turned into blocks: conversion is on, it can be
	 * converted, there are meshes, and its geometry is not already made of
	 * blocks along the axes (unless all objects are to be snapped to the cells).
	 */
	public boolean shouldRasterize(FDSObject obj) {
		// An object with no fragment generator cannot be converted.
		if (!d_options.enabled || d_meshes.isEmpty() || obj.getFragGenerator() == null)
			return false;
		if (d_options.rasterizeAligned)
			return true;
		// Each part is placed by its transform. The object is rasterized only if some placed part
		// is not an axis-aligned box, which would already match cell faces.
		for (Pair<TransformInfo, IGeom> part : obj.getGeom().quickFlatten(1))
			if (!(part.v2.transform(part.v1, 0) instanceof AABoxGeom))
				return true;
		return false;
	}

	/** The blocks the object is turned into. */
	public FDSObjectRasterization rasterize(FDSObject obj) {
		IFDSObjProps props = obj.getFragGenerator();
		List<Pair<IGeom, FaceProps[]>> blocks = new ArrayList<Pair<IGeom, FaceProps[]>>();
		// prim counts the primitives of the parts before this one, so face properties are looked
		// up by the object's overall face index. For example, with parts of 6 and 4 faces, the
		// second part's faces are 6 to 9.
		int prim = 0;
		for (Pair<TransformInfo, IGeom> p : obj.getGeom().quickFlatten(1)) {
			IGeom part = p.v2.transform(p.v1, 0);
			FaceProps[] faces = blockFaces(part, prim, props);
			for (Grid.GridGeom mesh : d_meshes)
				for (AABox box : toBoxes(mesh, mark(mesh, part, thicken(obj, props))))
					blocks.add(new Pair<IGeom, FaceProps[]>(new BlockGeom(box.getMin(), box.getMax(), (short) 0), faces));
			prim += part.getNumPrims(1);
		}
		return new FDSObjectRasterization(toArray(blocks), props.getFragGenerator(d_options), Collections.singleton(obj));
	}

	/**
	 * The blocks the objects are turned into. Without merging, one
	 * rasterization per object. With merging, objects with the same
	 * properties (and name, unless names are ignored) whose faces all look the
	 * same are turned into blocks together: each block is written once for all
	 * the objects that take its cells, and the rasterization names them all as
	 * its sources. Objects that don't touch are kept apart when the options say
	 * so. The rasterizations come in the order of the objects.
	 */
	public Collection<FDSObjectRasterization> rasterize(Collection<? extends FDSObject> objs) {
		List<FDSObjectRasterization> ret = new ArrayList<FDSObjectRasterization>();
		if (!d_options.mergeIdentical) {
			for (FDSObject obj : objs)
				ret.add(rasterize(obj));
			return ret;
		}
		Map<Object, List<FDSObject>> groups = new LinkedHashMap<Object, List<FDSObject>>();
		for (FDSObject obj : objs) {
			Object key = mergeKey(obj);
			// A null key gets a fresh Object, so that object forms a group alone. The
			// LinkedHashMap keeps groups in order of their first object.
			groups.computeIfAbsent(key != null ? key : new Object(), k -> new ArrayList<FDSObject>()).add(obj);
		}
		for (List<FDSObject> group : groups.values()) {
			// An object alone in its group is rasterized on its own and keeps its per-face
			// properties.
			if (group.size() == 1)
				ret.add(rasterize(group.get(0)));
			else
				ret.addAll(rasterizeTogether(group));
		}
		return ret;
	}

	/**
	 * What objects must share to be merged: their kind, name (unless ignored),
	 * the look of their faces, and what their records hold besides the
	 * geometry; null for an object whose faces differ (it is not merged).
	 */
	private List<Object> mergeKey(FDSObject obj) {
		IFDSObjProps props = obj.getFragGenerator();
		// At least face 0 is read, even for a geometry with no primitives.
		int n = Math.max(1, obj.getGeom().getNumPrims(1));
		FaceProps face = props.getFace(0);
		for (int i = 1; i < n; i++)
			if (!face.equals(props.getFace(i)))
				return null;
		// The key is a List, so keys compare element by element. Connections go in a HashSet so
		// their order does not matter. The name is null when names are ignored or the object has
		// none.
		List<Object> key = new ArrayList<Object>(Arrays.asList(obj.getClass(),
				d_options.ignoreMergeNames || !(obj instanceof INamed) ? null : ((INamed) obj).getName(), face,
				obj.isVisible(), obj.getEvac(), Arrays.asList(obj.getColors()), obj.getDesc(),
				obj.getCustomFDSProps(), new HashSet<Object>(obj.getInputPin().getConnections()),
				thicken(obj, props)));
		if (obj instanceof IObstruction) {
			IObstruction obst = (IObstruction) obj;
			// Each bit flag from 1 up to ALL_OPTIONS adds one entry.
			for (int option = 1; option <= IObstruction.ALL_OPTIONS; option <<= 1)
				key.add(obst.getOptions(option));
			key.add(obst.getBulkDensity());
		}
		if (obj instanceof ISurfObj)
			key.add(((ISurfObj) obj).getTextureOrigin());
		return key;
	}

	/**
	 * Objects with the same properties, turned into blocks together: one
	 * rasterization for all, or, when disjoint objects are kept apart, one
	 * for each set of objects whose cells overlap or touch.
	 */
	private List<FDSObjectRasterization> rasterizeTogether(List<FDSObject> objs) {
		int n = objs.size();
		IFDSObjProps props = objs.get(0).getFragGenerator();
		// mergeKey only groups objects whose faces all equal face 0, so one FaceProps serves every
		// block face.
		FaceProps[] faces = { props.getFace(0) };

		// the cells each object takes, on each mesh
		boolean[][][][][] cells = new boolean[d_meshes.size()][n][][][];
		for (int m = 0; m < d_meshes.size(); m++) {
			Grid.GridGeom mesh = d_meshes.get(m);
			for (int o = 0; o < n; o++) {
				FDSObject obj = objs.get(o);
				boolean thicken = thicken(obj, obj.getFragGenerator());
				boolean[][][] taken = new boolean[mesh.xDivs][mesh.yDivs][mesh.zDivs];
				for (Pair<TransformInfo, IGeom> p : obj.getGeom().quickFlatten(1))
					or(taken, mark(mesh, p.v2.transform(p.v1, 0), thicken));
				cells[m][o] = taken;
			}
		}

		// the objects that go together (union-find over the objects)
		int[] set = new int[n];
		for (int o = 0; o < n; o++)
			set[o] = d_options.separateDisconnected ? o : 0;
		if (d_options.separateDisconnected)
			for (int m = 0; m < d_meshes.size(); m++)
				joinTouching(d_meshes.get(m), cells[m], set);

		// union makes the lowest index the root, so the parts come in the order of their first
		// object.
		Map<Integer, List<Integer>> parts = new LinkedHashMap<Integer, List<Integer>>();
		for (int o = 0; o < n; o++)
			parts.computeIfAbsent(find(set, o), k -> new ArrayList<Integer>()).add(o);

		List<FDSObjectRasterization> ret = new ArrayList<FDSObjectRasterization>();
		for (List<Integer> part : parts.values()) {
			List<Pair<IGeom, FaceProps[]>> blocks = new ArrayList<Pair<IGeom, FaceProps[]>>();
			// Objects that mark no cell on any mesh are left out of the sources. A part with no
			// cells at all gives no rasterization.
			boolean[] contributes = new boolean[n];
			for (int m = 0; m < d_meshes.size(); m++) {
				Grid.GridGeom mesh = d_meshes.get(m);
				boolean[][][] taken = new boolean[mesh.xDivs][mesh.yDivs][mesh.zDivs];
				for (int o : part)
					contributes[o] |= or(taken, cells[m][o]);
				for (AABox box : toBoxes(mesh, taken))
					blocks.add(new Pair<IGeom, FaceProps[]>(new BlockGeom(box.getMin(), box.getMax(), (short) 0), faces));
			}
			List<FDSObject> sources = new ArrayList<FDSObject>();
			for (int o : part)
				if (contributes[o])
					sources.add(objs.get(o));
			if (!sources.isEmpty())
				ret.add(new FDSObjectRasterization(toArray(blocks), props.getFragGenerator(d_options), sources));
		}
		return ret;
	}

	/** Joins the sets of the objects whose cells on the mesh overlap or share a face. */
	private static void joinTouching(Grid.GridGeom mesh, boolean[][][][] cells, int[] set) {
		int nx = mesh.xDivs, ny = mesh.yDivs, nz = mesh.zDivs;
		// owner holds the first object to mark each cell, or -1 when none does, and any later
		// object on that cell is joined to it. Only cells within one mesh are compared, so objects
		// that meet only across a mesh boundary stay apart.
		int[][][] owner = new int[nx][ny][nz];
		for (int[][] plane : owner)
			for (int[] row : plane)
				Arrays.fill(row, -1);
		for (int o = 0; o < cells.length; o++)
			for (int i = 0; i < nx; i++)
				for (int j = 0; j < ny; j++)
					for (int k = 0; k < nz; k++) {
						if (!cells[o][i][j][k])
							continue;
						if (owner[i][j][k] >= 0)
							union(set, o, owner[i][j][k]);
						else
							owner[i][j][k] = o;
					}
		for (int i = 0; i < nx; i++)
			for (int j = 0; j < ny; j++)
				for (int k = 0; k < nz; k++) {
					int o = owner[i][j][k];
					if (o < 0)
						continue;
					// Checking only the +x, +y and +z neighbours covers each shared face once.
					// Cells that meet only at an edge or corner are not joined.
					if (i + 1 < nx && owner[i + 1][j][k] >= 0)
						union(set, o, owner[i + 1][j][k]);
					if (j + 1 < ny && owner[i][j + 1][k] >= 0)
						union(set, o, owner[i][j + 1][k]);
					if (k + 1 < nz && owner[i][j][k + 1] >= 0)
						union(set, o, owner[i][j][k + 1]);
				}
	}

	private static int find(int[] set, int o) {
		while (set[o] != o) {
			// Path halving points each visited entry at its grandparent, which shortens later
			// finds.
			set[o] = set[set[o]];
			o = set[o];
		}
		return o;
	}

	private static void union(int[] set, int a, int b) {
		int ra = find(set, a), rb = find(set, b);
		if (ra != rb)
			set[Math.max(ra, rb)] = Math.min(ra, rb);
	}

	/** Adds the cells of from to into; whether from has any. */
	private static boolean or(boolean[][][] into, boolean[][][] from) {
		// The result says whether from has any cell, even one already set in into.
		boolean any = false;
		for (int i = 0; i < into.length; i++)
			for (int j = 0; j < into[i].length; j++)
				for (int k = 0; k < into[i][j].length; k++)
					if (from[i][j][k]) {
						into[i][j][k] = true;
						any = true;
					}
		return any;
	}

	/** Whether a thin object is thickened to a cell: when it says so, or when all obstructions are. */
	private boolean thicken(FDSObject obj, IFDSObjProps props) {
		return props.thickenEnabled() || (d_options.forceThicken && obj instanceof IObstruction);
	}

	/** The cells as blocks: merged into few large ones, or one per cell, as the options say. */
	private List<AABox> toBoxes(Grid.GridGeom mesh, boolean[][][] cells) {
		// Otherwise there is one box per marked cell, in k, j, i order.
		if (d_options.largeBlocks)
			return merge(mesh, cells);
		List<AABox> ret = new ArrayList<AABox>();
		for (int k = 0; k < mesh.zDivs; k++)
			for (int j = 0; j < mesh.yDivs; j++)
				for (int i = 0; i < mesh.xDivs; i++)
					if (cells[i][j][k])
						ret.add(new AABox(mesh.getLine(0, i), mesh.getLine(1, j), mesh.getLine(2, k),
								mesh.getLine(0, i + 1), mesh.getLine(1, j + 1), mesh.getLine(2, k + 1)));
		return ret;
	}

	@SuppressWarnings("unchecked")
	private static Pair<IGeom, FaceProps[]>[] toArray(List<Pair<IGeom, FaceProps[]>> blocks) {
		return blocks.toArray(new Pair[blocks.size()]);
	}

	/**
	 * For each face of a block, the properties of the part's face that looks
	 * most the same way.
	 */
	private static FaceProps[] blockFaces(IGeom part, int firstPrim, IFDSObjProps props) {
		List<IFace> faces = GeomUtil.explode(part, IFace.class);
		FaceProps[] ret = new FaceProps[6];
		for (int d = 0; d < 6; d++) {
			// If no face is a polygon, best stays 0 and face 0's properties go to every direction.
			int best = 0;
			double bestDot = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < faces.size(); i++) {
				if (!(faces.get(i) instanceof IPolygon))
					continue;
				// The face whose normal has the largest dot product with the direction faces most
				// nearly that way. A box's +x face gives 1 for +x.
				double dot = ((IPolygon) faces.get(i)).getPlane(true).getNormal().dot(s_faceDirs[d]);
				if (dot > bestDot) {
					bestDot = dot;
					best = i;
				}
			}
			ret[d] = props.getFace(firstPrim + best);
		}
		return ret;
	}

	/** The cells of the mesh taken by the part, as [i][j][k]. */
	private static boolean[][][] mark(Grid.GridGeom mesh, IGeom part, boolean thicken) {
		int nx = mesh.xDivs, ny = mesh.yDivs, nz = mesh.zDivs;
		boolean[][][] cells = new boolean[nx][ny][nz];
		// Only cells under the part's bounding box are searched, clamped into the mesh. A part
		// wholly outside the mesh marks nothing.
		AABox bounds = part.getBoundingBox(new AABox());
		int[] lo = new int[3], hi = new int[3];
		double[] bmin = { bounds.getMinX(), bounds.getMinY(), bounds.getMinZ() };
		double[] bmax = { bounds.getMaxX(), bounds.getMaxY(), bounds.getMaxZ() };
		for (int a = 0; a < 3; a++) {
			lo[a] = Math.max(0, cellIndex(mesh, a, bmin[a]));
			hi[a] = Math.min(mesh.getDivisions(a) - 1, cellIndex(mesh, a, bmax[a]));
			if (lo[a] > hi[a])
				return cells;
		}
		boolean any = false;
		if (!part.isShell()) {
			ManifoldSolid solid = new ManifoldSolid(part, false);
			Point3d c = new Point3d();
			for (int i = lo[0]; i <= hi[0]; i++)
				for (int j = lo[1]; j <= hi[1]; j++)
					for (int k = lo[2]; k <= hi[2]; k++) {
						c.set(center(mesh, 0, i), center(mesh, 1, j), center(mesh, 2, k));
						// A cell is taken when its centre is inside or on the solid, within 1e-9.
						if (solid.classify(c, 1e-9) != ManifoldSolid.PointClassify.OUTSIDE) {
							cells[i][j][k] = true;
							any = true;
						}
					}
		}
		// The surface is marked only when no centre was found: always for shells, and for a solid
		// that misses every centre only when it is thickened. A slab thinner than a cell then
		// becomes one cell thick.
		if (!any && (part.isShell() || thicken))
			markSurface(mesh, part, cells);
		return cells;
	}

	/** Marks the cells the part's faces pass through, sampling them at under half a cell. */
	private static void markSurface(Grid.GridGeom mesh, IGeom part, boolean[][][] cells) {
		double step = Double.POSITIVE_INFINITY;
		for (int a = 0; a < 3; a++)
			step = Math.min(step, (mesh.getMax(a) - mesh.getMin(a)) / mesh.getDivisions(a) / 2);
		for (IFace face : GeomUtil.explode(part, IFace.class)) {
			Mesh tris = face.triangulate(step);
			AABox box = face.getBoundingBox(new AABox());
			// last caps the cells a face may mark, so a face lying on a cell plane does not also
			// mark the cell past it.
			int[] last = { lastCell(mesh, 0, box.getMinX(), box.getMaxX()), lastCell(mesh, 1, box.getMinY(), box.getMaxY()),
					lastCell(mesh, 2, box.getMinZ(), box.getMaxZ()) };
			for (int t = 0; t + 2 < tris.indices.length; t += 3) {
				Point3d p0 = tris.vertices[tris.indices[t]], p1 = tris.vertices[tris.indices[t + 1]],
						p2 = tris.vertices[tris.indices[t + 2]];
				// Each triangle is sampled on a barycentric grid fine enough that the longest edge
				// over n is at most step. For example, an edge of 1.0 with step 0.25 gives n = 4,
				// which is 15 points.
				int n = (int) Math.ceil(Math.max(p0.distance(p1), Math.max(p1.distance(p2), p2.distance(p0))) / step);
				// A degenerate triangle gives n = 0, and 1 avoids dividing by zero.
				n = Math.max(n, 1);
				for (int u = 0; u <= n; u++)
					for (int v = 0; u + v <= n; v++) {
						double a = (double) u / n, b = (double) v / n, c = 1 - a - b;
						markPoint(mesh, cells, last, a * p0.x + b * p1.x + c * p2.x, a * p0.y + b * p1.y + c * p2.y,
								a * p0.z + b * p1.z + c * p2.z);
					}
			}
		}
	}

	/** Marks the cell holding the point, unless it lies past the last cells of the point's face. */
	private static void markPoint(Grid.GridGeom mesh, boolean[][][] cells, int[] last, double x, double y, double z) {
		int i = cellIndex(mesh, 0, x), j = cellIndex(mesh, 1, y), k = cellIndex(mesh, 2, z);
		// Points outside the mesh are ignored.
		if (i >= 0 && j >= 0 && k >= 0 && i < mesh.xDivs && j < mesh.yDivs && k < mesh.zDivs && i <= last[0]
				&& j <= last[1] && k <= last[2])
			cells[i][j][k] = true;
	}

	/**
	 * The index of the cell holding the coordinate along the axis (may lie
	 * outside 0..n-1); a coordinate on a cell plane, within rounding, is in the
	 * cell above it.
	 */
	private static int cellIndex(Grid.GridGeom mesh, int axis, double coord) {
		double lo = mesh.getMin(axis), hi = mesh.getMax(axis);
		// This is computed as if cells were evenly spaced between min and max. Adding 1e-9 cell
		// widths puts a coordinate just under a plane, through rounding, into the cell above. For
		// example, 0 to 10 in 20 divisions puts 2.5 in cell 5.
		return (int) Math.floor((coord - lo) / (hi - lo) * mesh.getDivisions(axis) + 1e-9);
	}

	/**
	 * The last cell along the axis that a face from min to max enters: the one
	 * holding max, or, when max lies on a cell plane past min, the one below it.
	 */
	private static int lastCell(Grid.GridGeom mesh, int axis, double min, double max) {
		double lo = mesh.getMin(axis), hi = mesh.getMax(axis);
		return Math.max(cellIndex(mesh, axis, min),
				(int) Math.floor((max - lo) / (hi - lo) * mesh.getDivisions(axis) - 1e-9));
	}

	private static double center(Grid.GridGeom mesh, int axis, int i) {
		return (mesh.getLine(axis, i) + mesh.getLine(axis, i + 1)) / 2;
	}

	/** The marked cells merged into boxes: runs along x, then stacked along y, then z. */
	private static List<AABox> merge(Grid.GridGeom mesh, boolean[][][] cells) {
		int nx = mesh.xDivs, ny = mesh.yDivs, nz = mesh.zDivs;
		boolean[][][] done = new boolean[nx][ny][nz];
		List<AABox> ret = new ArrayList<AABox>();
		for (int k = 0; k < nz; k++)
			for (int j = 0; j < ny; j++)
				for (int i = 0; i < nx; i++) {
					if (!cells[i][j][k] || done[i][j][k])
						continue;
					// The merge is greedy. It extends the run along x, then grows whole rows along
					// y and whole slabs along z. done keeps any cell from going into two boxes.
					// The result is few boxes, not always the fewest.
					int i2 = i;
					while (i2 + 1 < nx && cells[i2 + 1][j][k] && !done[i2 + 1][j][k])
						i2++;
					int j2 = j;
					// Growth continues only while the whole next row or slab is marked and not yet
					// used.
					while (j2 + 1 < ny && free(cells, done, i, i2, j2 + 1, j2 + 1, k, k))
						j2++;
					int k2 = k;
					while (k2 + 1 < nz && free(cells, done, i, i2, j, j2, k2 + 1, k2 + 1))
						k2++;
					for (int a = i; a <= i2; a++)
						for (int b = j; b <= j2; b++)
							for (int c = k; c <= k2; c++)
								done[a][b][c] = true;
					// Box corners come from grid lines i to i2 + 1, so they sit on cell faces.
					ret.add(new AABox(mesh.getLine(0, i), mesh.getLine(1, j), mesh.getLine(2, k), mesh.getLine(0, i2 + 1),
							mesh.getLine(1, j2 + 1), mesh.getLine(2, k2 + 1)));
				}
		return ret;
	}

	private static boolean free(boolean[][][] cells, boolean[][][] done, int i1, int i2, int j1, int j2, int k1, int k2) {
		for (int a = i1; a <= i2; a++)
			for (int b = j1; b <= j2; b++)
				for (int c = k1; c <= k2; c++)
					if (!cells[a][b][c] || done[a][b][c])
						return false;
		return true;
	}
}
