// Stand-in for Thunderhead's shared library interface thunderheadeng.scene3d.geom.IDisplayProps:
// how finely geometry is broken into primitives for display.
package thunderheadeng.scene3d.geom;

public interface IDisplayProps {
	/** The greatest distance allowed between a curve and its segments. */
	double getCurveError();

	/** The greatest distance allowed between a face and its triangles. */
	double getFaceError();
}
