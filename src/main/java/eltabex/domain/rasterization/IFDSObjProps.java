package eltabex.domain.rasterization;

/**
 * What the rasterization needs of an object: its faces' properties and how its
 * blocks' faces are shown.
 */
public interface IFDSObjProps {
	/**
	 * The generator for the display properties of this object's block faces under these options.
	 */
	IFragGenerator getFragGenerator(RasterizationOptions options);

	/** The properties of face (primitive) i of the object. */
	FaceProps getFace(int i);

	/** Whether a thin object is thickened to a cell instead of dropped. */
	boolean thickenEnabled();
}
