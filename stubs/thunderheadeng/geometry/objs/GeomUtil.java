// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.GeomUtil:
// breaking geometry into pieces and grouping pieces.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GeomUtil {
	/**
	 * The primitives of the kinds in the mask (1 faces, 2 curves, 4 points),
	 * in order: the geometry broken down as far as it goes.
	 */
	public static List<IPrimitive> explodeToTypes(IGeom geom, int mask) {
		List<IPrimitive> ret = new ArrayList<IPrimitive>();
		explodeToTypes(geom, mask, ret);
		return ret;
	}

	private static void explodeToTypes(IGeom geom, int mask, List<IPrimitive> ret) {
		if (geom.canExplode()) {
			for (IGeom g : geom.explode(new ArrayList<IGeom>()))
				explodeToTypes(g, mask, ret);
		} else if (geom instanceof IPrimitive && geom.getNumPrims(mask) > 0) {
			ret.add((IPrimitive) geom);
		}
	}

	/** The pieces of the geometries that are of the type, broken down until they are (others left out). */
	public static <T extends IGeom> List<T> explode(Collection<? extends IGeom> geoms,
			Class<? extends T> type) {
		List<T> ret = new ArrayList<T>();
		for (IGeom g : geoms)
			explode(g, type, ret);
		return ret;
	}

	/** The pieces of the geometry that are of the type, broken down until they are (others left out). */
	public static <T extends IGeom> List<T> explode(IGeom geom, Class<? extends T> type) {
		List<T> ret = new ArrayList<T>();
		explode(geom, type, ret);
		return ret;
	}

	private static <T extends IGeom> void explode(IGeom geom, Class<? extends T> type, List<T> ret) {
		if (type.isInstance(geom)) {
			ret.add(type.cast(geom));
		} else if (geom.canExplode()) {
			for (IGeom g : geom.explode(new ArrayList<IGeom>()))
				explode(g, type, ret);
		}
	}

	/** The face as triangles, off it by no more than the distance. */
	public static List<Triangle> getTriangles(double dist, IFace face) {
		Mesh m = face.triangulate(dist);
		List<Triangle> ret = new ArrayList<Triangle>(m.indices.length / 3);
		for (int i = 0; i + 2 < m.indices.length; i += 3)
			ret.add(new Triangle(m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]],
					m.vertices[m.indices[i + 2]]));
		return ret;
	}

	/** The pieces as one geometry: nothing, the one piece, or a group. */
	public static IGeom group(Collection<? extends IGeom> geoms) {
		if (geoms.isEmpty())
			return EmptyGeom.INSTANCE;
		if (geoms.size() == 1)
			return geoms.iterator().next();
		return new GeomGroup(geoms);
	}

	/** The geometry with its groups (and theirs) opened: the pieces that are not groups, in order. */
	public static List<IGeom> flatten(IGeom geom) {
		List<IGeom> ret = new ArrayList<IGeom>();
		flatten(geom, ret);
		return ret;
	}

	private static void flatten(IGeom geom, List<IGeom> ret) {
		if (geom instanceof GeomGroup) {
			for (IGeom g : ((GeomGroup) geom).children)
				flatten(g, ret);
		} else {
			ret.add(geom);
		}
	}
}
