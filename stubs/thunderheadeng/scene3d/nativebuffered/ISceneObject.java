// Stand-in for the native 3D renderer bridge: base of the objects whose
// geometry a ModelScene sorts and draws; nothing is drawn.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;

public abstract class ISceneObject extends ANativelyMirrored implements IDisplayable {
	private static final long serialVersionUID = 1L;

	@Override
	public void writeNativeData(INativeStream stream) {
		// a scene object has no data of its own
	}
}
