// Part of the stand-in for Thunderhead's shared library package thunderheadeng.geometry.objs.node:
// a geometry node with a transform and children.
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.util.IPropertySet;

class GeomNode implements IGeomNode {
	private static final long serialVersionUID = 1L;

	private final ITransform d_xform;
	private final IGeom d_geom;
	private final IPropertySet d_elems;
	private final List<IGeomNode> d_children;

	GeomNode(ITransform xform, IGeom geom, IPropertySet elems, Collection<? extends IGeomNode> children) {
		d_xform = xform;
		d_geom = geom;
		d_elems = elems;
		d_children = Collections.unmodifiableList(new ArrayList<IGeomNode>(children));
	}

	@Override
	public IGeom getLocalGeom() {
		return d_geom;
	}

	@Override
	public ITransform getLocalTransform() {
		return d_xform;
	}

	@Override
	public IPropertySet getLocalElements() {
		return d_elems;
	}

	@Override
	public List<IGeomNode> getChildren() {
		return d_children;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GeomNode))
			return false;
		GeomNode n = (GeomNode) obj;
		return d_xform.getInfo().equals(n.d_xform.getInfo()) && d_geom.equals(n.d_geom)
				&& d_elems.equals(n.d_elems) && d_children.equals(n.d_children);
	}

	@Override
	public int hashCode() {
		return ((31 * d_xform.getInfo().hashCode() + d_geom.hashCode()) * 31 + d_elems.hashCode()) * 31
				+ d_children.hashCode();
	}
}
