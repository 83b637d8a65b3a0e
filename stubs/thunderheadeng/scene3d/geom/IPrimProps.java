// Stand-in for Thunderhead's shared library interface thunderheadeng.scene3d.geom.IPrimProps:
// how one primitive is displayed.
package thunderheadeng.scene3d.geom;

import java.awt.Color;

public interface IPrimProps {
	/** The material, or null to use the color. */
	IMaterial getMaterial();

	/** The color, or null to use the material. */
	Color getColor();

	double getEdgeWidth();

	double getPointSize();

	/** Whether back faces are culled. */
	boolean getCullFace();
}
