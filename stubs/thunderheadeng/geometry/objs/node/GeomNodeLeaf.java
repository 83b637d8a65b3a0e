// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.node.GeomNodeLeaf:
// a geometry node with no transform and no children: geometry and the
// elements of its primitives.
package thunderheadeng.geometry.objs.node;

import java.util.Collections;
import java.util.List;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.IPropertySet;

public class GeomNodeLeaf implements IGeomNode {
	private static final long serialVersionUID = 1L;

	private final IGeom d_geom;
	private final IPropertySet d_elems;

	GeomNodeLeaf(IGeom geom, IPropertySet elems) {
		d_geom = geom;
		d_elems = elems;
	}

	@Override
	public IGeom getLocalGeom() {
		return d_geom;
	}

	@Override
	public ITransform getLocalTransform() {
		return TransformUtil.IDENTITY;
	}

	@Override
	public IPropertySet getLocalElements() {
		return d_elems;
	}

	@Override
	public List<IGeomNode> getChildren() {
		return Collections.emptyList();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GeomNodeLeaf))
			return false;
		GeomNodeLeaf n = (GeomNodeLeaf) obj;
		return d_geom.equals(n.d_geom) && d_elems.equals(n.d_elems);
	}

	@Override
	public int hashCode() {
		return 31 * d_geom.hashCode() + d_elems.hashCode();
	}
}
