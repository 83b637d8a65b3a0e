// Stand-in for the native 3D renderer bridge: a native object whose state is
// copied to its peer by writing it to a native stream; nothing is drawn.
package thunderheadeng.io.nativexfer;

public interface INativelyMirrored extends INativeObject {
	/** Writes the state the native peer mirrors. */
	void writeNativeData(INativeStream stream);
}
