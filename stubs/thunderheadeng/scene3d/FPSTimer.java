// Stand-in for Thunderhead's shared library class thunderheadeng.scene3d.FPSTimer:
// the frame rate timer of a render surface (nothing is drawn, so there is
// nothing to time).
package thunderheadeng.scene3d;

public class FPSTimer {
}
