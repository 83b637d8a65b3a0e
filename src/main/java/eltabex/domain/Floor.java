package eltabex.domain;

import java.awt.Color;

import thunderheadeng.units.UnitDouble;

/**
 * A floor of the building modeled: the level of its slab's top
 * (elevation), the slab's thickness and the height of its walls, used to
 * show the model floor by floor; its clip color marks where the model is cut
 * at that floor.
 */
public class Floor extends NamedPyroObject {
	private static final long serialVersionUID = 1L;

	private UnitDouble d_elevation;
	private UnitDouble d_slabThickness;
	private UnitDouble d_wallHeight;
	private Color d_clipColor;
	private ModelImage d_bgImage;

	public Floor(String name, UnitDouble elevation, UnitDouble slabThickness, UnitDouble wallHeight,
			Color clipColor) {
		super(name);
		// The values are stored as given. set() later replaces all four together.
		d_elevation = elevation;
		d_slabThickness = slabThickness;
		d_wallHeight = wallHeight;
		d_clipColor = clipColor;
	}

	/** The level of the top of the floor's slab. */
	public UnitDouble getElevation() {
		return d_elevation;
	}

	public UnitDouble getSlabThickness() {
		return d_slabThickness;
	}

	/** The height of the walls above the slab. */
	public UnitDouble getWallHeight() {
		return d_wallHeight;
	}

	/** The color of the cut where the model is cut at the floor. */
	public Color getClipColor() {
		return d_clipColor;
	}

	/**
	 * Sets the floor's levels and clip color (edited in Model > Floors).
	 */
	public void set(UnitDouble elevation, UnitDouble slabThickness, UnitDouble wallHeight, Color clipColor) {
		// All four values change at once, with a single change event.
		d_elevation = elevation;
		d_slabThickness = slabThickness;
		d_wallHeight = wallHeight;
		d_clipColor = clipColor;
		changedEvt();
	}

	/** The image drawn under the floor (a plan to trace), or null. */
	public ModelImage getBgImage() {
		return d_bgImage;
	}

	public void setBgImage(ModelImage image) {
		// A null image removes it.
		d_bgImage = image;
		changedEvt();
	}
}
