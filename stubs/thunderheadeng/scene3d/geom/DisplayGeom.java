// Stand-in for Thunderhead's shared library class thunderheadeng.scene3d.geom.DisplayGeom:
// a geometry tree to display and the display properties of its primitives
// (in the tree's order), with the same geometry flattened for the renderer
// and the texture coordinates its elements give.
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;

public class DisplayGeom {
	/** Nothing to display. */
	public static final DisplayGeom EMPTY = new DisplayGeom(GeomNodeUtil.newNode(EmptyGeom.INSTANCE),
			new FlattenedProps(new IPrimProps[0]));

	public final IGeomNode node;
	/** The properties of each primitive of node, in order. */
	public final IPropsSrc props;
	/** The node's geometry placed by its transforms, for the renderer. */
	public final IGeom geom;
	/** Makes the texture coordinates of the textured primitives, from the node's elements. */
	public final ITexCoordGenerator texuv;

	public DisplayGeom(IGeomNode node, IPropsSrc props) {
		this.node = node;
		this.props = props;
		IGeomNode flat = node.flatten();
		geom = flat.getLocalGeom();
		Map<String, IElemSource<Point2d>> uv = flat.getLocalElements().get(Elements.UV);
		texuv = new ElemTexCoords(uv.isEmpty() ? Elements.NO_UV : uv.values().iterator().next(),
				flat.getLocalElements().get(Elements.ORIENT));
	}

	/** The node, every primitive displayed the same way. */
	public DisplayGeom(IGeomNode node, IPrimProps props) {
		this(node, new UniformProps(props));
	}

	/** Texture coordinates from the first set of the elements. */
	private static class ElemTexCoords implements ITexCoordGenerator {
		private final IElemSource<Point2d> d_uv;
		private final IElemSource<Elements.Orient> d_orient;

		ElemTexCoords(IElemSource<Point2d> uv, IElemSource<Elements.Orient> orient) {
			d_uv = uv;
			d_orient = orient;
		}

		@Override
		public void generate(int primIndex, IPolygon poly, IPrimProps props, List<Point2d> texUV) {
			IElemSource<Point2d> src = d_uv.getPrimSource(primIndex);
			Elements.Orient o = d_orient.getPrimElement(primIndex);
			for (int v = 0, n = PolyUtil.getNumVerts(poly); v < n; v++)
				texUV.add(src.getVertexElement(poly, v, o, props));
		}

		/** One a vertex of the mesh. */
		@Override
		public void generate(int primIndex, IFace face, IPrimProps props, Mesh mesh, List<Point2d> texUV) {
			List<Point2d> perVert = new ArrayList<Point2d>(Collections.nCopies(mesh.vertices.length, (Point2d) null));
			int k = 0;
			for (Point2d uv : d_uv.getPrimSource(primIndex).generate(Point2d.class, face,
					d_orient.getPrimElement(primIndex), mesh, props)) {
				int v = mesh.indices[k++];
				if (perVert.get(v) == null)
					perVert.set(v, uv);
			}
			for (Point2d uv : perVert)
				texUV.add(uv != null ? uv : new Point2d());
		}
	}
}
