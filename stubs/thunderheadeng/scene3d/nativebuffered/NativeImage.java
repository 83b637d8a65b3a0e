// Stand-in for the native 3D renderer bridge: an image (texture) held by the
// native renderer; nothing is drawn.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.io.nativexfer.ANativeObject;

public class NativeImage extends ANativeObject {
	private static final long serialVersionUID = 1L;

	@Override
	public Class<?> resolveNativeClass() {
		return NativeImage.class;
	}
}
