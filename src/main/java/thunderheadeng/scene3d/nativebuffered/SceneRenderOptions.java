/*
 * Holds the scene-wide drawing switches and a polygon offset, and mirrors them to a native
 * counterpart. Each setter stores its value and calls markNativeDirty(), and writeNativeData()
 * later sends every field in a fixed order. forceUpdate() also notifies Java observers registered
 * through addObserver(), using a private Observable subclass so that this notification is separate
 * from the native dirty marking.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.util.Observable;
import java.util.Observer;

import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;

public class SceneRenderOptions extends ANativelyMirrored implements Cloneable {
	private static final long serialVersionUID = -3325464809836791008L;

	private boolean d_lightingEnabled = true;
	private boolean d_smoothLighting = true;
	private boolean d_drawOutlines = true;
	private boolean d_drawWireframe = false;
	private boolean d_drawTextures = true;
	private boolean d_depthTestEnabled = true;
	private boolean d_drawSelectedFaceOutlines = true;
	private boolean d_autoClip = true;

	private float[] d_polygonOffset = new float[]{1.0f, 1.0f};

	/**
	 * Holds the Java-side observers; it is only told about changes in forceUpdate(), not in the
	 * individual setters.
	 */
	private ObservableHelper d_observableHelper = new ObservableHelper();

	public SceneRenderOptions() {
		nativeConstructed(SceneRenderOptions.class);
	}

	public void addObserver(Observer o) {
		d_observableHelper.addObserver(o);
	}

	/** Shallow copy; the clone shares the observers of this instance.
	 */
	public Object clone() {
		SceneRenderOptions theClone = (SceneRenderOptions)super.clone();
		return theClone;
	}

	public void writeNativeData(INativeStream is) {
		is.writeBoolean(d_lightingEnabled);
		is.writeBoolean(d_smoothLighting);
		// The wire order is wireframe, then outlines, then textures, which differs from the field
		// declaration order; the native reader depends on this exact sequence, so reordering any
		// write shifts every later value.
		is.writeBooleans(d_drawWireframe, d_drawOutlines, d_drawTextures);
		is.writeBoolean(d_depthTestEnabled);
		is.writeBoolean(d_drawSelectedFaceOutlines);
		is.writeBoolean(d_autoClip);
		// Sent as factor then units, the same order setPolygonOffset takes them in.
		is.writeFloats(d_polygonOffset[0], d_polygonOffset[1]);
	}

	public Class resolveNativeClass() {
		return SceneRenderOptions.class;
	}

	/** Notifies native side (force marking native compatriot dirty) and also notifies
	 * local observers.
	 */
	protected void forceUpdate() {
		super.forceUpdate();

		// Observable.notifyObservers() does nothing unless the changed flag is set, and it clears
		// the flag again, so setChanged() must come first on every call.
		d_observableHelper.setChanged();
		d_observableHelper.notifyObservers(this);
	}

	public void setDepthTestEnabled(boolean enable) {
		d_depthTestEnabled = enable;
		markNativeDirty();
	}

	public boolean isDepthTestEnabled() { return d_depthTestEnabled; }

	public void setPolygonOffset(float factor, float units) {
		// A new two-element array replaces the old one, with index 0 as factor and index 1 as
		// units; getPolygonOffset returns this array itself.
		d_polygonOffset = new float[]{factor, units};
		markNativeDirty();
	}

	public float[] getPolygonOffset() {
		return d_polygonOffset;
	}

	public void setLightingEnabled(boolean enable) {
		d_lightingEnabled = enable;
		markNativeDirty();
	}

	public boolean isLightingEnabled() { return d_lightingEnabled; }

	public void setSmoothLightingEnabled(boolean smooth) {
		d_smoothLighting = smooth;
		markNativeDirty();
	}

	public boolean useSmoothLighting() {
		return d_smoothLighting;
	}

	public void setDrawOutlines(boolean draw) {
		d_drawOutlines = draw;
		markNativeDirty();
	}

	public boolean drawOutlines() {
		return d_drawOutlines;
	}

	public void setShowTextures(boolean show) {
		d_drawTextures = show;
		markNativeDirty();
	}

	public boolean showTextures() {
		return d_drawTextures;
	}

	public void setDrawWireframe(boolean enableWireframe) {
		d_drawWireframe = enableWireframe;
		markNativeDirty();
	}

	public boolean drawWireframe() { return d_drawWireframe; }

	public boolean drawSelectedFaceOutlines() { return d_drawSelectedFaceOutlines; }

	public void setDrawSelectedFaceOutlines(boolean draw) {
		d_drawSelectedFaceOutlines = draw;
		markNativeDirty();
	}

	public boolean getAutoClip() { return d_autoClip; }

	public void setAutoClip(boolean autoclip) {
		d_autoClip = autoclip;
		markNativeDirty();
	}

	/** Delegates to setChanged(), which is protected, but we need to change the flag, but
	 * not mark native dirty.
	 */
	private static class ObservableHelper extends Observable {

		/**
		 * Widens the protected Observable.setChanged() to public so that the enclosing class can
		 * set the flag from outside the subclass.
		 */
		public void setChanged() {
			super.setChanged();
		}

	}
}
