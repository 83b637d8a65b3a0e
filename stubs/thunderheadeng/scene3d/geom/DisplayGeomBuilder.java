// Stand-in for Thunderhead's shared library class thunderheadeng.scene3d.geom.DisplayGeomBuilder:
// gathers pieces of geometry, with their display properties and elements,
// into one display geometry.
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.IPropertySet;

public class DisplayGeomBuilder {
	private final List<IGeom> d_geoms = new ArrayList<IGeom>();
	private final PropsBuilder d_props = new PropsBuilder();
	private final ElementsBuilder d_elems = new ElementsBuilder();

	/** Adds the geometry, its primitives' display properties and their elements. */
	public void add(IGeom geom, IPropsSrc props, IPropertySet elems) {
		int n = geom.getNumPrims(7);
		d_geoms.add(geom);
		d_props.add(props, n);
		d_elems.addAll(elems, n);
	}

	/** What was gathered. */
	public Result finish() {
		return new Result(GeomNodeUtil.newNode(GeomUtil.group(d_geoms), d_elems.finish()),
				d_props.finalizeProps());
	}

	/** The gathered geometry, as one node, and the properties of its primitives. */
	public static class Result {
		private final IGeomNode d_node;
		private final IPropsSrc d_props;

		Result(IGeomNode node, IPropsSrc props) {
			d_node = node;
			d_props = props;
		}

		public DisplayGeom toDisplay() {
			return new DisplayGeom(d_node, d_props);
		}
	}
}
