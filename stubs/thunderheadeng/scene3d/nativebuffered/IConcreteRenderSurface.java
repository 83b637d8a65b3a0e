// Stand-in for the native 3D renderer bridge: a render surface backed by a
// real drawing context, which virtual surfaces draw through; nothing is drawn.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.util.Keyable;

public interface IConcreteRenderSurface extends IRenderSurface, Keyable {
}
