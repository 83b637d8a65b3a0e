// Stand-in for Thunderhead's shared library interface thunderheadeng.scene3d.picking.IBoxCollector:
// gathers the objects of a view that a box pick (a rubber band drawn over
// the view) holds wholly. The snappers, which have no bounds, add none, and
// nothing else in EltaBex picks by box, so it asks nothing of its
// implementers.
package thunderheadeng.scene3d.picking;

public interface IBoxCollector {
}
