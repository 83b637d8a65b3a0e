package eltabex.domain.geom;

import java.awt.Color;

import eltabex.domain.boundcond.surf.Surface;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * An FDS VENT: a flat patch of a surface on a boundary of the model.
 */
public class Vent extends AFDSObject {
	private static final long serialVersionUID = 1L;

	private IGeomNode d_geom;
	private Surface d_surface;

	public Vent(String name, IGeomNode geom, Surface surface) {
		super(name);
		d_geom = geom;
		d_surface = surface;
	}

	public IGeomNode getGeom() {
		return d_geom;
	}

	public void setGeom(IGeomNode geom) {
		d_geom = geom;
		changedEvt();
	}

	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		Color c = d_surface != null ? d_surface.getColor() : Color.GRAY;
		return new DisplayGeom(d_geom, new IPrimProps.Face(c, d_surface, 0));
	}
}
