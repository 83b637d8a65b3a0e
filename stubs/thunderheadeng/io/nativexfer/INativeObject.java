// Stand-in for the native 3D renderer bridge: an object that has a peer on
// the native side, known there by its key; nothing is drawn.
package thunderheadeng.io.nativexfer;

import thunderheadeng.util.Keyable;

public interface INativeObject extends Keyable {
	/** The class whose native peer stands for this object. */
	Class<?> resolveNativeClass();
}
