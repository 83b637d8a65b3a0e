// Stand-in for the native 3D renderer bridge: base of the scenes a renderer
// draws, seen through the scene's camera; nothing is drawn.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;

public abstract class Scene extends ANativelyMirrored implements IRenderable {
	private static final long serialVersionUID = 1L;

	private Camera d_camera;

	/** The camera of the scene, or null if it has none. */
	public Camera getCamera() {
		return d_camera;
	}

	@Override
	public void writeNativeData(INativeStream stream) {
		stream.write(d_camera);
	}
}
