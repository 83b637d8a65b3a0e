/*
 * Holds font and text-drawing settings for a native text renderer. Most setters store a value and
 * call markNativeDirty(), and writeNativeData() then sends the whole state. setGraphicsContext is
 * different: it calls the native method right away. getDefaultFont() works out the font path that
 * each new instance starts with.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import javax.vecmath.Matrix4d;

import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.io.nativexfer.Native;

import thunderheadeng.gui.Application;

public class TextRenderer extends Object3D implements IRenderable {
	private static final long serialVersionUID = -2508195566672183971L;

	public static final int MODE_2D = 0;
	public static final int MODE_3D = 1;

	public static final int RENDERTYPE_PIXMAP = 0;
	public static final int RENDERTYPE_TEXTURE = 1;
	public static final int RENDERTYPE_BITMAP = 2;

	// method ids
	private static final int
			method_setRenderSurface = 0;

	private static final String
			DEFAULT_FACE_NAME = "lib/kochi-gothic-subst.ttf";

	/**
	 * Looks first for the font file under the application's install directory and returns its
	 * absolute path if it exists. Next it tries a classpath resource resolved relative to this
	 * class's package, URL-decoding the path as UTF-8 (so %20 becomes a space). If there is no
	 * resource or decoding fails, it returns the bare relative name.
	 */
	public static String getDefaultFont() {
		String installDir = Application.getApp().getInstallDir();
		File f = new File(installDir, DEFAULT_FACE_NAME);
		if (f.exists()) return f.getAbsolutePath();
		URL url = TextRenderer.class.getResource(DEFAULT_FACE_NAME);
		if (url == null) return DEFAULT_FACE_NAME;
		String s = url.getFile();
		String ret = null;
		try {
			ret = new File(URLDecoder.decode(s, "UTF-8")).getPath();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (ret == null) ret = DEFAULT_FACE_NAME;
		return ret;
	}

	/**
	 * This runs once for every instance, during field initialisation, so Application.getApp() must
	 * already be usable whenever a TextRenderer is built.
	 */
	private String d_face = getDefaultFont();
	private Color d_fontColor = Color.BLACK;
	private float d_fontSize = 12.0f;
	private Camera d_camera = null;
	private int[] d_padding = {0,0,0,0};
	private Matrix4d d_xform = null;
	private boolean d_showLeader = false;

	private int d_mode = MODE_2D;
	private int d_renderType = RENDERTYPE_TEXTURE;

	public TextRenderer() {
		nativeConstructed(TextRenderer.class);
	}

	public void setGraphicsContext(IRenderSurface renderSurface) {
		Native.manager.execMethod(TextRenderer.class, this, method_setRenderSurface,
			renderSurface);
	}

	/** Must be one of {MODE_2D,MODE_3D}.
	 */
	public void setMode(int newMode) {
		// Nothing is marked dirty if the value is unchanged; the value is not checked against
		// MODE_2D and MODE_3D.
		if (newMode == d_mode) return;

		d_mode = newMode;
		markNativeDirty();
	}

	/** Returns the current mode; the argument is ignored.
	 */
	public int getMode(int altType) {
		return d_mode;
	}

	public void setRenderType(int newRenderType) {
		if (newRenderType == d_renderType) return;

		d_renderType = newRenderType;
		markNativeDirty();
	}

	public int getRenderType() { return d_renderType; }

	public void setTransform(Matrix4d newXform) {
		// Unlike the mode and leader setters, this always marks dirty, and it keeps the caller's
		// matrix reference; null means that no transform is sent.
		d_xform = newXform;
		markNativeDirty();
	}

	public void setLeaderEnabled(boolean enable) {
		if (d_showLeader == enable) return;

		d_showLeader = enable;
		markNativeDirty();
	}

	public boolean isLeaderEnabled() { return d_showLeader; }

	public void writeNativeData(INativeStream is) {
		is.writeString(d_face);
		// getComponents(null) allocates the colour's components plus alpha, each in 0..1; for an
		// sRGB colour that is four floats.
		is.writeFloats(d_fontColor.getComponents(null));
		is.writeFloat(d_fontSize);
		is.writeInt(d_renderType);
		is.writeInt(d_mode);
		is.writeInts(d_padding);
		// Sent as an object reference, which may be null.
		is.write(d_camera);
		// A presence flag comes first so that the native side knows whether 16 doubles follow;
		// they are written row by row, m00 to m33.
		is.writeBoolean(d_xform != null);
		if (d_xform != null) {
			is.writeDoubles(d_xform.m00, d_xform.m01, d_xform.m02, d_xform.m03,
				d_xform.m10, d_xform.m11, d_xform.m12, d_xform.m13,
				d_xform.m20, d_xform.m21, d_xform.m22, d_xform.m23,
				d_xform.m30, d_xform.m31, d_xform.m32, d_xform.m33);
		}
		is.writeBoolean(d_showLeader);
	}

	public Class resolveNativeClass() {
		return TextRenderer.class;
	}

	public void setFace(String name) {
		d_face = name;
		markNativeDirty();
	}

	public void setFontColor(Color c) {
		d_fontColor = c;
		markNativeDirty();
	}

	public void setFontSize(float size) {
		d_fontSize = size;
		markNativeDirty();
	}

	public void setCamera(Camera c) {
		d_camera = c;
		markNativeDirty();
	}

	public void setPadding(int[] paddingPx) {
		// The length check runs only when assertions are enabled, and the array is kept by
		// reference.
		assert paddingPx.length == 4;
		d_padding = paddingPx;
		markNativeDirty();
	}
}
