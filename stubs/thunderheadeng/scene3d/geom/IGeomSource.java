// Stand-in for Thunderhead's shared library interface thunderheadeng.scene3d.geom.IGeomSource:
// something that has geometry to display.
package thunderheadeng.scene3d.geom;

public interface IGeomSource {
	/** The geometry to display, with its display properties. */
	DisplayGeom getDisplayGeom(IDisplayProps props);
}
