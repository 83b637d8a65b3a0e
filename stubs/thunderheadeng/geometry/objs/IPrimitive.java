// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.objs.IPrimitive:
// geometry that is a single primitive.
package thunderheadeng.geometry.objs;

public interface IPrimitive extends IGeom {
}
