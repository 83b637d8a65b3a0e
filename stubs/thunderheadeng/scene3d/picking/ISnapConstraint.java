// Stand-in for Thunderhead's shared library interface thunderheadeng.scene3d.picking.ISnapConstraint:
// where a picked or dragged point may lie (a point, a line or a plane).
package thunderheadeng.scene3d.picking;

public interface ISnapConstraint {
}
