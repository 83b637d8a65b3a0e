// Stand-in for the native 3D renderer bridge: a layer drawn into a render
// surface (a background, a renderer, an axes inset); nothing is drawn.
package thunderheadeng.scene3d.nativebuffered;

public interface ILayer {
}
