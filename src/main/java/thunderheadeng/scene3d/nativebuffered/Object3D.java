/*
 * Base for natively mirrored scene objects. It writes no native data of its own. Bounds queries
 * and visibility changes go through Native.manager.execMethod, using method_getBounds and
 * method_setVisible as method ids. Visibility is also cached on the Java side, and isVisible
 * answers from that cache without a native call.
 */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.geometry.AABox;
import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.io.nativexfer.Native;

public class Object3D extends ANativelyMirrored {
	private static final long serialVersionUID = 8887929971532071049L;
	
	@Override
	public void writeNativeData(INativeStream stream) {
		// nothing to write
	}
	
	@Override
	public Class resolveNativeClass() {
		return Object3D.class;
	}
	
	private boolean d_visible = true;

	//---------------------------------------------------------------------------------
	// <methods>
	
	//---------------------------------------------------------------
	// Local Method Defines, the ids of the native methods
	//---------------------------------------------------------------
	private static final int method_getBounds = 0;
	private static final int method_setVisible = 1;
	//---------------------------------------------------------------
	
	public AABox getBoundingBox() {
		// Passes a fresh BoundsCalculator to the native getBounds call and returns the box that
		// the call filled in.
		return getBounds(new BoundsCalculator()).getBounds();
	}
	
	/**
	 * Returns the same calculator instance it was given, so callers can read its result straight
	 * from the return value.
	 */
	public BoundsCalculator getBounds(BoundsCalculator calcBnd) {
		Native.manager.execMethod(Object3D.class, this, method_getBounds, calcBnd);
		return calcBnd;
	}
	
	/**
	 * Skips the native call when the value has not changed. Because d_visible starts true,
	 * setVisible(true) on a new object sends nothing.
	 */
	public void setVisible(boolean vis) {
		if(d_visible == vis)
			return;
		
		d_visible = vis;
		
		Native.manager.execMethod(Object3D.class, this, method_setVisible, vis);
	}
	
	public boolean isVisible() {
		return d_visible;
	}
	
	// </methods>
	//---------------------------------------------------------------------------------
}
