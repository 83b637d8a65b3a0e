/*
 * Draws a single string through a native object. It keeps no Java-side fields: each setter and the
 * bounds query are sent straight to the native side with Native.manager.execMethod, using a small
 * integer id for the method. The string, location, colour and TextRenderer are therefore held only
 * natively.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.io.nativexfer.Native;

public class StringRenderer extends Object3D implements IRenderable {
	private static final long serialVersionUID = -6320788811656321783L;

	// method ids
	private static final int
			method_setRenderer = 0,
			method_setString = 1,
			method_setLocation = 2,
			method_getBounds = 3,
			method_setColor = 4;

	public StringRenderer() {
		nativeConstructed(StringRenderer.class);
	}

	public Class resolveNativeClass() {
		return StringRenderer.class;
	}

	public AABox getBounds(boolean glTransform) {
		// Builds a fresh calculator for a one-off query and returns the box it gathered.
		return getBounds(new BoundsCalculator(), glTransform).getBounds();
	}

	public BoundsCalculator getBounds(BoundsCalculator calculator, boolean glTransform) {
		// The native side fills the given calculator, and the same calculator is returned, so one
		// calculator can gather bounds from several renderables in turn.
		Native.manager.execMethod(StringRenderer.class, this, method_getBounds,
			calculator, glTransform);

		return calculator;
	}

	public void setColor(Color c) {
		// A null colour sends only the flag false; otherwise it sends true followed by four
		// components, as shown below.
		if (c == null)
			Native.manager.execMethod(StringRenderer.class, this, method_setColor,
				false);
		else {
			// Each 0–255 component is cast to a signed byte with its bits unchanged, so red 200 is
			// sent as -56.
			Native.manager.execMethod(StringRenderer.class, this, method_setColor,
				true, (byte)c.getRed(), (byte)c.getGreen(), (byte)c.getBlue(),
				(byte)c.getAlpha());
		}
	}

	public void setRenderer(TextRenderer newRenderer) {
		Native.manager.execMethod(StringRenderer.class, this, method_setRenderer,
			newRenderer);
	}

	public void setLocation(Point3d newLoc, Object3D centerCompatriot) {
		// newLoc is dereferenced, so it must not be null; the point is sent as three doubles
		// followed by the centre object.
		Native.manager.execMethod(StringRenderer.class, this, method_setLocation,
			newLoc.x, newLoc.y, newLoc.z,
			centerCompatriot);
	}

	public void setString(String newString) {
		Native.manager.execMethod(StringRenderer.class, this, method_setString,
			newString);
	}
}
