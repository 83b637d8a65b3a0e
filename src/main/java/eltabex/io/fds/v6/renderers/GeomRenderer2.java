package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.units.UnitDouble;

/**
 * Writes the obstructions as FDS GEOM records, for the immersed boundary
 * method: each obstruction's faces as triangles (FACES: three vertex numbers
 * and the number of the face's surface among SURF_ID) on its vertices (VERTS),
 * with its colour and the devices or controls that switch it.
 */
public class GeomRenderer2 extends AFDS6Renderer {
	/** How far the triangles of a curved face may be off it, in {@link Geometry#LU}. */
	private static final double FACE_ERROR = 0.01;

	private final PinConnectionRenderer d_pinConns;

	public GeomRenderer2(PinConnectionRenderer pinConns) {
		d_pinConns = pinConns;
	}

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(IObstruction.class);
	}

	@Override
	protected boolean render(IFDSRecordRenderer recRend, IPyroObject pyroObj) {
		IObstruction obst = (IObstruction) pyroObj;
		Surface[] surfs = obst.getSurfaces();
		// The faces of the flattened local geometry. Each face is written as triangles on the
		// shared vertex list.
		List<IFace> faces = GeomUtil.explode(obst.getGeom().flatten().getLocalGeom(), IFace.class);

		// Surfaces are keyed by identity, so two Surface objects that are equal but distinct still
		// get separate numbers. Numbers start at 1, in order of first use, matching the SURF_ID
		// list.
		Map<Surface, Integer> surfNums = new IdentityHashMap<Surface, Integer>();
		List<String> surfIds = new ArrayList<String>();
		// The vertices are keyed by exact coordinates. A corner shared by several faces is written
		// once, but points that differ only by rounding stay separate.
		Map<Point3d, Integer> vertNums = new HashMap<Point3d, Integer>();
		List<UnitDouble> verts = new ArrayList<UnitDouble>();
		List<Integer> faceNums = new ArrayList<Integer>();
		for (int f = 0; f < faces.size(); f++) {
			// A single surface covers every face. Otherwise face f takes surface f, and faces
			// beyond the last surface take the last one.
			Surface s = surfs[surfs.length == 1 ? 0 : Math.min(f, surfs.length - 1)];
			Integer surfNum = surfNums.get(s);
			if (surfNum == null) {
				surfIds.add(s.getName());
				// The size after the add, so the first surface is number 1, as SURF_ID(1).
				surfNum = surfIds.size();
				surfNums.put(s, surfNum);
			}
			Mesh tris = faces.get(f).triangulate(FACE_ERROR);
			// The indices come in threes, one triangle each. A trailing incomplete group is
			// ignored.
			for (int t = 0; t + 2 < tris.indices.length; t += 3) {
				int a = vertexNum(tris.vertices[tris.indices[t]], vertNums, verts);
				int b = vertexNum(tris.vertices[tris.indices[t + 1]], vertNums, verts);
				int c = vertexNum(tris.vertices[tris.indices[t + 2]], vertNums, verts);
				// The corners may coincide once equal points share one number. A triangle like
				// that has no area and is dropped.
				if (a == b || b == c || c == a) {
					continue; // no area
				}
				faceNums.add(a);
				faceNums.add(b);
				faceNums.add(c);
				// Each face takes four numbers: its three vertices and its surface number.
				faceNums.add(surfNum);
			}
		}
		// If no triangle with area is left, no GEOM record is written and false is returned.
		if (faceNums.isEmpty()) {
			return false;
		}

		FDSRenderRecord rec = FDS6Const.newRenderRecord("GEOM");
		rec.setValue("ID", obst.getName());
		rec.setComment(obst.getDesc());
		rec.setValue("SURF_ID", surfIds);
		rec.setValue("VERTS", verts);
		rec.setValue("FACES", faceNums);
		// Only the first colour is written for the whole record.
		renderColor(rec, obst.isVisible(), obst.getColors()[0], "RGB", "COLOR", "TRANSPARENCY");

		// The record is marked to receive the device or control that drives the obstruction's
		// input pin.
		d_pinConns.markForInputRetrieval(obst.getInputPin(), rec, "CTRL_ID", "DEVC_ID");
		d_pinConns.renderConnections(recRend, obst);
		return true;
	}

	/** The number (from 1) of the vertex at the point, added when new. */
	private static int vertexNum(Point3d p, Map<Point3d, Integer> nums, List<UnitDouble> verts) {
		Integer n = nums.get(p);
		if (n == null) {
			verts.add(new UnitDouble(p.x, Geometry.LU));
			verts.add(new UnitDouble(p.y, Geometry.LU));
			verts.add(new UnitDouble(p.z, Geometry.LU));
			// This is taken before the put, so the first vertex is 1. Vertex n starts at element
			// 3(n-1) of verts.
			n = nums.size() + 1;
			// Point3d is mutable, so the key is a copy. Later changes to the mesh's point then
			// can't alter the key.
			nums.put(new Point3d(p), n);
		}
		return n;
	}
}
