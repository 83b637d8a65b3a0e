/*
 * Turns FDS objects into display geometry and supplies texture-mapping defaults. getRastDisplay
 * asks the rasterizer in the display props to rasterize an object, gathers its geometries into one
 * group, builds display props in the same order, then attaches UV elements generated from that
 * group. The obstruction helpers take the face color from the surface when none is given.
 * finalizeUVElements swaps NO_UV placeholders for a generator drawn from one shared supplier.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.geom.IPyroDisplayProps;
import eltabex.geom.TexCoordGenerator;

import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.ElementUniform;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.CachedSupplier;
import thunderheadeng.util.Pair;

public class FDSUtil {
	
	/**
	 * Calls the IRasterizer in the IPyroDisplayProps to rasterize the given FDSObject, if it should be rasterized.
	 *
	 * @param props may be null
	 * @return a DisplayGeom representing the rasterized geometry, or null if the object is not rasterized
	 */
	public static DisplayGeom getRastDisplay(IPyroDisplayProps props, FDSObject obj, TexOrigin to) {
		// Null means the object is not rasterized at all (no props, no rasterizer, or the
		// rasterizer declines), unlike a null rasterization, which yields DisplayGeom.EMPTY.
		if (props == null || props.getRasterizer() == null || !props.getRasterizer().shouldRasterize(obj)) return null;

		FDSObjectRasterization res = props.getRasterizer().rasterize(obj);
		if (res == null) {
			return DisplayGeom.EMPTY;
		} else {
			List<IGeom> geoms = new ArrayList<>(res.geoms.length);
			PropsBuilder pb = new PropsBuilder();

			for (Pair<IGeom, FaceProps[]> bundle : res.geoms) {
				geoms.add(bundle.v1);

				// A single FaceProps is applied to every primitive of that geometry, counted by
				// getNumPrims(1); otherwise each FaceProps adds its own entry in order, after the
				// entries of the earlier geometries.
				if (bundle.v2.length == 1) {
					pb.add(res.fragGen.generateDisplayProps(bundle.v2[0]), bundle.v1.getNumPrims(1));
				} else {
					for (FaceProps frag : bundle.v2) {
						pb.add(res.fragGen.generateDisplayProps(frag));
					}
				}
			}

			IPropsSrc props1 = pb.finalizeProps();
			IGeomNode g1 = GeomNodeUtil.newNode(new GeomGroup(geoms));
			// The texture generator is built from the grouped node, so coordinates follow the
			// combined geometry and the given origin.
			IGeomNode g2 = g1.initUVElements(TexCoordGenerator.newGenerator(g1, to));
			return new DisplayGeom(g2, props1);
		}
	}

	public static Color resolveObstPropColor(Color c, Surface s) {
		// An explicit color wins; the surface color is used only when c is null and a surface
		// exists, otherwise c (possibly null) is returned.
		return (c == null && s != null) ? s.getColor() : c;
	}

	public static IPrimProps.Face newObstFaceProps(Color c, Surface s, int sg) {
		assert c != null || s != null;
		c = resolveObstPropColor(c, s);
		
		// A surface without an appearance is dropped, leaving only the resolved color; the second
		// assert then demands that a color was found.
		if (s != null && s.getAppearance() == null) {
			s = null;
		}

		assert c != null || s != null;

		return new IPrimProps.Face(c, s, sg);
	}
	
	public static boolean isDefaultTexMapper(IElemSource<Point2d> e) {
		// A uniform element whose primitive source 0 is NO_UV also counts as the default mapper.
		return e == Elements.NO_UV || (e instanceof ElementUniform && ((ElementUniform) e).getPrimSource(0) == Elements.NO_UV);
	}
	
	public static IElemSource<Point2d> getDefaultTexMapper() {
		return Elements.NO_UV;
	}
	
	public static Map<String, IElemSource<Point2d>> getDefaultTexMapperSets() {
		return Collections.emptyMap();
	}

	/**
	 * Gets a TexCoordGenerator appropriate for use in this object
	 */
	public static IElemSource<Point2d> getUsableTexMapperPrim(IGeomNode node, TexOrigin to) {
		return TexCoordGenerator.newGenerator(node, to);
	}
	
	/**
	 * Looks for any elements marked as NO_UV and replaces them with a generated texture mapper
	 */
	public static IGeomNode finalizeUVElements(IGeomNode node, TexOrigin to) {

		final IGeomNode baseNode = node;
		// The supplier reads the node as it was before any replacement, and both replacement steps
		// below share it.
		CachedSupplier<IElemSource<Point2d>> basicUVElement = new CachedSupplier<>(() -> {
			return FDSUtil.getUsableTexMapperPrim(baseNode, to);
		});
		
		node = node.applyUVElements((k,v,g) -> {
			// Only NO_UV entries are replaced; any other mapper is kept unchanged.
			return g == Elements.NO_UV ?  basicUVElement.get() : g;
		});
		
		node = node.applyDefaultUVElements(basicUVElement);		
		
		return node;
	}
}
