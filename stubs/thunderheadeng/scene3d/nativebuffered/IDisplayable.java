// Stand-in for the native 3D renderer bridge: something a ModelScene can show
// (a renderable or a scene object); nothing is drawn.
package thunderheadeng.scene3d.nativebuffered;

public interface IDisplayable {
}
