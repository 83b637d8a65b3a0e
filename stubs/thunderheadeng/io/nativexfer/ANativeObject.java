// Stand-in for the native 3D renderer bridge: base of the objects that have a
// native peer; the peer is made with the object (and its clones); nothing is drawn.
package thunderheadeng.io.nativexfer;

import java.io.Serializable;

public abstract class ANativeObject implements INativeObject, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private NativeObjectHelper d_helper;

	protected ANativeObject() {
		d_helper = createHelper();
		d_helper.createPeer();
	}

	/** The helper that keeps the peer of this object. */
	NativeObjectHelper createHelper() {
		return new NativeObjectHelper(this);
	}

	NativeObjectHelper helper() {
		return d_helper;
	}

	/**
	 * Called at the end of each constructor with its class; the peer gets
	 * the object's data once the most derived constructor is done.
	 */
	protected void nativeConstructed(Class<?> thisClass) {
		d_helper.nativeConstructed(thisClass);
	}

	@Override
	public int getKey() {
		return d_helper.getKey();
	}

	/** A copy of this object with a key and native peer of its own. */
	@Override
	public Object clone() {
		try {
			ANativeObject copy = (ANativeObject) super.clone();
			copy.d_helper = (NativeObjectHelper) d_helper.clone(copy);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
