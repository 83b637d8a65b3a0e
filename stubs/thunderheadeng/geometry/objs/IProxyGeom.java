// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.objs.IProxyGeom:
// geometry that stands for another, adding to what it says of it.
package thunderheadeng.geometry.objs;

public interface IProxyGeom extends IGeom {
	/** The geometry this stands for. */
	IGeom getBase();
}
