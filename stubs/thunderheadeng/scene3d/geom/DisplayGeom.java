// Stand-in for Thunderhead's shared library class thunderheadeng.scene3d.geom.DisplayGeom:
// geometry to display, the display properties of its primitives and their
// texture coordinates.
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.objs.IGeom;

public class DisplayGeom {
	public final IGeom geom;
	/** The properties of each primitive of geom, in order. */
	public final IPropsSrc props;
	/** Makes the texture coordinates of the textured primitives. */
	public final ITexCoordGenerator texuv;

	public DisplayGeom(IGeom geom, IPropsSrc props, ITexCoordGenerator texuv) {
		this.geom = geom;
		this.props = props;
		this.texuv = texuv;
	}
}
