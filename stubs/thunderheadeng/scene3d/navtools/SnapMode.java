// Stand-in for Thunderhead's shared library enum thunderheadeng.scene3d.navtools.SnapMode:
// how a navigation tool snaps picked points. No caller names a mode yet, so
// the stand-in declares none; handles answer a null pick filter.
package thunderheadeng.scene3d.navtools;

public enum SnapMode {
}
