package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point2d;

import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.TexOrigin;
import eltabex.geom.TexCoordGenerator;

import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.elem.ElementPoly;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;

/**
 * The display of the meshes' boundaries: the faces of the outside of the
 * merged meshes (see GridMergeUtil), drawn in the default surface.
 */
public final class GridDisplay {
	/** The name of the texture coordinate set of the boundary faces. */
	private static final String UV_SET = "uvset";

	private GridDisplay() {
	}

	/** The geometry to display of a mesh's boundary faces. */
	public static final class DisplayData {
		/** The faces, as polygons. */
		private final List<IPolygon> d_polys;
		/** Of each polygon, whether each of its edges is on the boundary's outline. */
		private final List<Boolean[]> d_creases;
		/** Whether the faces get texture coordinates (their surface has an appearance). */
		private final boolean d_textured;

		DisplayData(List<IPolygon> polys, List<Boolean[]> creases, boolean textured) {
			d_polys = polys;
			d_creases = creases;
			d_textured = textured;
		}

		/**
		 * The faces as a geometry node.
		 *
		 * @param withElements whether the node has the faces' elements: the
		 *            crease flags that leave only the boundary's outline in
		 *            outlines (not the lines the faces were cut along) and,
		 *            for a textured surface, texture coordinates measured
		 *            from the world's origin
		 */
		public IGeomNode getGeom(boolean withElements) {
			// The bare node is built first so that the texture coordinate generator can measure
			// from its geometry; with no elements wanted, it is the result.
			IGeomNode bare = GeomNodeUtil.newNode(GeomUtil.group(d_polys));
			if (!withElements)
				return bare;

			ElementsBuilder elems = new ElementsBuilder();
			// Null when the surface has no appearance: the faces then get crease flags only.
			IElemSource<Point2d> uv = d_textured
					? TexCoordGenerator.newGenerator(bare, TexOrigin.defaultWorld())
					: null;
			// One element polygon per polygon, in the order of d_polys. Each flag array holds one
			// flag per edge of the polygon.
			for (Boolean[] creases : d_creases) {
				elems.add(Elements.CREASE, new ElementPoly<Boolean>(creases), 1);
				if (uv != null)
					elems.addUV(UV_SET, uv, 1);
				// Moves the builder on to the next polygon, so the elements stay paired with the
				// polygons by index.
				elems.next(1);
			}
			// The polygons are grouped again for the node that carries the elements.
			return GeomNodeUtil.newNode(GeomUtil.group(d_polys), Elements.finalizeElements(elems.finish()));
		}
	}

	/**
	 * The display of boundary faces.
	 *
	 * @param faces flat faces (of non-manifold models)
	 * @param boundaryEdges those of the faces' edges that are on the
	 *            boundary's outline (by identity)
	 * @param surf the surface the faces are drawn in: when it has an
	 *            appearance, the faces get texture coordinates
	 */
	public static DisplayData generateDisplayData(Collection<Face> faces, Set<Edge> boundaryEdges, Surface surf) {
		List<IPolygon> polys = new ArrayList<IPolygon>(faces.size());
		List<Boolean[]> creases = new ArrayList<Boolean[]>(faces.size());
		for (Face f : faces) {
			List<Boolean> flags = new ArrayList<Boolean>();
			// the loops GeomUtil.toPoly keeps, edge by edge
			for (FaceLoop loop : f.edgeLoops) {
				if (loop.edges.size() < 3)
					continue;
				for (EdgeUse use : loop.edges)
					flags.add(boundaryEdges.contains(use.edge));
			}
			// A face whose loops are all skipped gives neither a polygon nor flags, so polys and
			// creases stay the same length and in step.
			if (flags.isEmpty())
				continue;
			polys.add(GeomUtil.toPoly(f));
			creases.add(flags.toArray(new Boolean[0]));
		}
		// Textured only when there is a surface and it has an appearance: a null surface gives
		// untextured faces.
		return new DisplayData(polys, creases, surf != null && surf.getAppearance() != null);
	}
}
