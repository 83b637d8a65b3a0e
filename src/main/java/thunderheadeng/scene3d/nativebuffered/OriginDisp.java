/*
 * Sends a 4x4 transform, an RGBA colour and a visibility flag to its native mirror, in that order.
 * Visibility overrides Object3D's handling: it is part of the written data, so setVisible only
 * marks the object dirty and makes no native call. Transforms are copied when stored, and
 * setTransform turns null into the identity.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Matrix4d;

import thunderheadeng.io.nativexfer.INativeStream;

public class OriginDisp extends Object3D implements IRenderable {
	private static final long serialVersionUID = 1729539435366880972L;
	private Matrix4d d_xform;
	private Color d_color;
	// visibility is written with the native data instead of using the native method
	private boolean d_visible = true;
	
	public OriginDisp() {
		this(identityMat());
	}
	
	public OriginDisp(Matrix4d xform) {
		d_color = Color.BLACK;
		// Stores a copy, so later edits to the caller's matrix do not change what gets written.
		d_xform = new Matrix4d(xform);
		
		nativeConstructed(OriginDisp.class);
	}
	
	private static Matrix4d identityMat() {
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		return mat;
	}
	
	@Override
	public void writeNativeData(INativeStream stream) {
		nb3dUtil.write(stream, d_xform);
		stream.writeFloats(d_color.getComponents(new float[4]));
		stream.writeBoolean(d_visible);
	}
	
	@Override
	public Class resolveNativeClass() {
		return OriginDisp.class;
	}
	
	public void setTransform(Matrix4d xform) {
		if(xform == null)
			d_xform = identityMat();
		else
			d_xform = new Matrix4d(xform);
		
		markNativeDirty();
	}
	
	/**
	 * Returns the stored matrix itself, not a copy. Editing it does not call markNativeDirty.
	 */
	public Matrix4d getTransform() {
		return d_xform;
	}
	
	public void setColor(Color color) {
		d_color = color;
		markNativeDirty();
	}
	
	public Color getColor() {
		return d_color;
	}
	
	@Override
	public void setVisible(boolean vis) {
		d_visible = vis;
		markNativeDirty();
	}
	
	@Override
	public boolean isVisible() {
		return d_visible;
	}
}
