package eltabex.domain.geom;

import java.util.Collection;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPropsSrc;

/**
 * A model object of any geometry (such as geometry imported from another
 * program) that is not an obstruction, a hole or a vent: it is drawn with the
 * colours of its faces.
 */
public class GenericGeomSrc extends AFDSObject {
	private static final long serialVersionUID = 1L;

	private IGeomNode d_geom;

	public GenericGeomSrc(String name, IGeomNode geom) {
		super(name);
		d_geom = geom;
	}

	@Override
	public IGeomNode getGeom() {
		return d_geom;
	}

	@Override
	public void setGeom(IGeomNode geom) {
		// The same node instance gives no event.
		if (geom == d_geom)
			return;
		d_geom = geom;
		changedEvt();
	}

	/**
	 * Adds no record type, so the object has no custom FDS parameters of its own.
	 */
	@Override
	public void getCustomFDSTypes(Collection<String> types) {
	}

	/** The colours of the object's faces. */
	@Override
	public IPropsSrc getDisplayProps() {
		// Made public here, with unchanged behaviour: uncoloured faces take their surface's
		// colour.
		return super.getDisplayProps();
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// The props argument is not used; the object is always drawn with its own face properties.
		return new DisplayGeom(d_geom, getDisplayProps());
	}
}
