// Stand-in for Thunderhead's shared library class thunderheadeng.cad.out.TeciGeomWriter: writes
// display geometry to a geometry file for the 3D results viewer (a PyroGeom file).
//
// The file is JSON, in UTF-8:
//
//   { "format": "pyrogeom", "version": 1,
//     "edgeError": e, "faceError": f,    how far curves / curved faces were let be off (m)
//     "objects": [ object, ... ],        the objects of the model
//     "extras": [ object, ... ] }        geometry shown with them that is no object's
//
//   object: { "type": "GENERIC" | "FDS_MESH" | "FDS_OBST" | "FDS_VENT",
//             "name": name,
//             "meshes": [ index, ... ],  the FDS meshes the object was written into
//             "faces": [ face, ... ], "lines": [ line, ... ], "points": [ point, ... ] }
//
//   face:  { "color": [r, g, b, a], "cull": true when its back is not drawn,
//            "loops": [ [x, y, z, x, y, z, ...], ... ],   the outer loop first, counter-clockwise
//                                                          seen from the side the face faces
//            "creases": [ bool, ... ] }   of each edge (from each point to the next of its loop,
//                                         loop after loop): whether it is drawn in outlines
//   line:  { "color": [r, g, b, a], "width": pixels, "points": [x1, y1, z1, x2, y2, z2, ...] }
//                                         (segments, two points each)
//   point: { "color": [r, g, b, a], "size": pixels, "point": [x, y, z] }
//
// Colors are fractions (0 to 1), coordinates in metres. A curved face is written as its
// triangles, a curve as its segments.
package thunderheadeng.cad.out;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.IPropertySet;

public final class TeciGeomWriter {
	private TeciGeomWriter() {
	}

	/** What an object of the file stands for. */
	public enum Type {
		GENERIC, FDS_MESH, FDS_OBST, FDS_VENT
	}

	/** How finely curved geometry is written. */
	public static class Options {
		/** How far the segments of a curve may be off it (m). */
		public final double edgeError;
		/** How far the triangles of a curved face may be off it (m). */
		public final double faceError;

		public Options(double edgeError, double faceError) {
			this.edgeError = edgeError;
			this.faceError = faceError;
		}
	}

	/** An object of the file: its kind, name, geometry and the FDS meshes it was written into. */
	public static class DefaultObj {
		public final Type type;
		public final String name;
		public final DisplayGeom geom;
		public final Collection<Integer> meshes;

		public DefaultObj(Type type, String name, DisplayGeom geom, Collection<Integer> meshes) {
			this.type = type;
			this.name = name;
			this.geom = geom;
			this.meshes = meshes;
		}
	}

	/** Writes the objects and extras to the file, replacing what it held. */
	public static void writeVis(File file, Options opts, Collection<DefaultObj> objs, Collection<DefaultObj> extras)
			throws IOException {
		try (Writer out = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
			out.write("{\"format\":\"pyrogeom\",\"version\":1,\"edgeError\":");
			out.write(Double.toString(opts.edgeError));
			out.write(",\"faceError\":");
			out.write(Double.toString(opts.faceError));
			out.write(",\n\"objects\":[");
			writeObjs(out, opts, objs);
			out.write("],\n\"extras\":[");
			writeObjs(out, opts, extras);
			out.write("]}\n");
		}
	}

	private static void writeObjs(Writer out, Options opts, Collection<DefaultObj> objs) throws IOException {
		boolean first = true;
		for (DefaultObj obj : objs) {
			if (!first)
				out.write(',');
			out.write('\n');
			out.write(toJSON(obj, opts).toJSONString());
			first = false;
		}
	}

	@SuppressWarnings("unchecked")
	private static JSONObject toJSON(DefaultObj obj, Options opts) {
		JSONArray faces = new JSONArray(), lines = new JSONArray(), points = new JSONArray();

		DisplayGeom dg = obj.geom;
		IGeomNode flat = dg.node.flatten();
		IPropertySet elems = flat.getLocalElements();
		IElemSource<Boolean> creases = elems.get(Elements.CREASE);
		IElemSource<Elements.Orient> orients = elems.get(Elements.ORIENT);

		List<IPrimitive> prims = thunderheadeng.geometry.objs.GeomUtil.explodeToTypes(flat.getLocalGeom(), 7);
		for (int i = 0; i < prims.size(); i++) {
			IPrimitive prim = prims.get(i);
			IPrimProps props = dg.props.get(i);
			if (prim instanceof IPolygon) {
				IPolygon poly = (IPolygon) prim;
				JSONArray flags = new JSONArray();
				IElemSource<Boolean> src = creases.getPrimSource(i);
				Elements.Orient orient = orients.getPrimElement(i);
				for (int v = 0, n = PolyUtil.getNumVerts(poly); v < n; v++)
					flags.add(src.getVertexElement(poly, v, orient, props));
				faces.add(face(props, PolyUtil.getLoops(poly, false), flags));
			} else if (prim instanceof IFace) {
				IFace face = (IFace) prim;
				Mesh tris = face.triangulate(opts.faceError);
				Iterator<Boolean> flags = creases.getPrimSource(i)
						.generate(Boolean.class, face, orients.getPrimElement(i), tris, props).iterator();
				for (int t = 0; t + 2 < tris.indices.length; t += 3) {
					Point3d[] loop = { tris.vertices[tris.indices[t]], tris.vertices[tris.indices[t + 1]],
							tris.vertices[tris.indices[t + 2]] };
					JSONArray triFlags = new JSONArray();
					for (int k = 0; k < 3; k++)
						triFlags.add(flags.hasNext() ? flags.next() : Boolean.FALSE);
					faces.add(face(props, new Point3d[][] { loop }, triFlags));
				}
			} else if (prim instanceof ICurve) {
				Mesh segs = ((ICurve) prim).getSegments(opts.edgeError);
				JSONArray pts = new JSONArray();
				for (int s = 0; s + 1 < segs.indices.length; s += 2) {
					addPoint(pts, segs.vertices[segs.indices[s]]);
					addPoint(pts, segs.vertices[segs.indices[s + 1]]);
				}
				JSONObject line = new JSONObject();
				line.put("color", color(props));
				line.put("width", props.getEdgeWidth());
				line.put("points", pts);
				lines.add(line);
			} else if (prim instanceof Point) {
				JSONArray pt = new JSONArray();
				addPoint(pt, ((Point) prim).loc);
				JSONObject point = new JSONObject();
				point.put("color", color(props));
				point.put("size", props.getPointSize());
				point.put("point", pt);
				points.add(point);
			}
		}

		JSONArray meshes = new JSONArray();
		meshes.addAll(obj.meshes);

		JSONObject json = new JSONObject();
		json.put("type", obj.type.name());
		json.put("name", obj.name);
		json.put("meshes", meshes);
		json.put("faces", faces);
		json.put("lines", lines);
		json.put("points", points);
		return json;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject face(IPrimProps props, Point3d[][] loops, JSONArray creases) {
		JSONArray loopsJSON = new JSONArray();
		for (Point3d[] loop : loops) {
			JSONArray pts = new JSONArray();
			for (Point3d p : loop)
				addPoint(pts, p);
			loopsJSON.add(pts);
		}
		JSONObject json = new JSONObject();
		json.put("color", color(props));
		json.put("cull", props.getCullFace());
		json.put("loops", loopsJSON);
		json.put("creases", creases);
		return json;
	}

	@SuppressWarnings("unchecked")
	private static void addPoint(JSONArray pts, Point3d p) {
		pts.add(p.x);
		pts.add(p.y);
		pts.add(p.z);
	}

	/** The color the primitive is drawn in: its own, else its material's (with its opacity). */
	@SuppressWarnings("unchecked")
	private static JSONArray color(IPrimProps props) {
		Color c = props.getColor();
		IMaterial mat = props.getMaterial();
		if (c == null && mat != null)
			c = mat.getAttributes().getDiffuseColorWithOpacity();
		if (c == null)
			c = Color.GRAY;
		float[] rgba = c.getRGBComponents(null);
		JSONArray json = new JSONArray();
		for (float f : rgba)
			json.add((double) f);
		return json;
	}
}
