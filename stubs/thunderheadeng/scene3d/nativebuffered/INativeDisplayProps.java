// Stand-in for the native 3D renderer bridge: display properties that also
// give the native material of each material; nothing is drawn.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;

public interface INativeDisplayProps extends IDisplayProps {
	/** The native material that shows the material. */
	Material getNativeMat(IMaterial mat);
}
