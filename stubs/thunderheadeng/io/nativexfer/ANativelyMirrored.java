// Stand-in for the native 3D renderer bridge: base of the objects whose state
// is mirrored by their native peer; each change tells the native manager
// that the peer is out of date. Nothing is drawn.
package thunderheadeng.io.nativexfer;

public abstract class ANativelyMirrored extends ANativeObject implements INativelyMirrored {
	private static final long serialVersionUID = 1L;

	@Override
	NativeObjectHelper createHelper() {
		return new NativelyMirroredHelper(this);
	}

	/** Tells the native side that the state of this object changed. */
	public void markNativeDirty() {
		forceUpdate();
	}

	/** Marks the peer out of date, even if it already was. */
	protected void forceUpdate() {
		helper().markNativeClean();
		helper().markNativeDirty();
	}
}
