package eltabex.domain.geom;

import java.awt.Color;
import java.util.Collection;

import eltabex.domain.rasterization.FaceProps;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.rasterization.IFragGenerator;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.geom.IPyroDisplayProps;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * An FDS HOLE: a region cut out of the obstructions it overlaps (those that
 * permit holes). Devices and controls may fill it in and open it again
 * (DEVC_ID, CTRL_ID, through its input pin); its colour (COLOR, RGB) is that
 * of the faces it opens.
 */
public class Hole extends AFDSObject implements IHole {
	private static final long serialVersionUID = 1L;

	/** How a hole with no colour of its own is drawn. */
	private static final Color s_color = new Color(0, 128, 255, 64);

	/**
	 * Replaced wholesale by setGeom; the node is not copied.
	 */
	private IGeomNode d_geom;

	public Hole(String name, IGeomNode geom) {
		super(name);
		d_geom = geom;
	}

	@Override
	public IGeomNode getGeom() {
		return d_geom;
	}

	@Override
	public void setGeom(IGeomNode geom) {
		// Only a different node instance raises an event.
		if (geom == d_geom)
			return;
		d_geom = geom;
		changedEvt();
	}

	/** Devices and controls may fill a hole in and open it again. */
	@Override
	public boolean isControllable() {
		return true;
	}

	@Override
	public void getCustomFDSTypes(Collection<String> types) {
		types.add("HOLE");
	}

	/** The colour the hole is drawn with. */
	private Color getDrawColor() {
		// Index 0 always exists because the colour array is never empty. Only the first colour is
		// used.
		Color c = getColors()[0];
		return c == null ? s_color : c;
	}

	/** The hole, or the blocks it is turned into on the meshes when the view shows those. */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		IPyroDisplayProps pyroProps = props instanceof IPyroDisplayProps ? (IPyroDisplayProps) props : null;
		// Display props of another kind pass null, which leaves the choice of the raster display
		// to FDSUtil.
		DisplayGeom rast = FDSUtil.getRastDisplay(pyroProps, this, TexOrigin.defaultWorld());
		// A display of the blocks on the meshes takes precedence over the hole's own shape.
		if (rast != null)
			return rast;
		return new DisplayGeom(d_geom, new IPrimProps.Face(getDrawColor(), null, 0));
	}

	/** A hole's blocks have its colour on all faces. */
	@Override
	public IFDSObjProps getFragGenerator() {
		return new IFDSObjProps() {
			@Override
			public IFragGenerator getFragGenerator(RasterizationOptions options) {
				// A face with no colour of its own falls back to the translucent default colour.
				return face -> new IPrimProps.Face(face.color == null ? s_color : face.color, null, 0);
			}

			@Override
			public FaceProps getFace(int i) {
				// Every face index gets the same first colour; a hole has no per-face surfaces.
				return new FaceProps(null, getColors()[0]);
			}

			/** A thin hole cuts nothing: it is not thickened to a cell. */
			@Override
			public boolean thickenEnabled() {
				return false;
			}
		};
	}
}
