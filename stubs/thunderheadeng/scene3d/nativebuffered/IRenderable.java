// Stand-in for the native 3D renderer bridge: an object the native renderer
// draws itself (known there by its key); nothing is drawn.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.util.Keyable;

public interface IRenderable extends IDisplayable, Keyable {
}
