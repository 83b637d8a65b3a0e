// Stand-in for the native 3D renderer bridge: the arrangement of layers on a
// render surface; nothing is drawn.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;

public class SceneLayout extends ANativelyMirrored {
	private static final long serialVersionUID = 1L;

	@Override
	public void writeNativeData(INativeStream stream) {
		// an empty layout has no data
	}

	@Override
	public Class<?> resolveNativeClass() {
		return SceneLayout.class;
	}
}
