/*
 * Java handle for a native axes layer. Each setter forwards one call by method index to the native
 * object and keeps no state locally. Colors are sent as four floats and the font face as a string.
 * The constructor applies the default text renderer font at creation.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import thunderheadeng.io.nativexfer.ANativeObject;
import thunderheadeng.io.nativexfer.Native;

public class AxesScene extends ANativeObject implements ILayer
{
	private static final long serialVersionUID = -9029668177274556484L;
	
    public static final String DEFAULT_FACE = TextRenderer.getDefaultFont();
	
	public AxesScene() {
    	setFontFace(DEFAULT_FACE);
	}
	
    public Class resolveNativeClass() {return AxesScene.class;}

	public void setAxisColor(Color aFull) {
		// getComponents fills the array with the color's components plus alpha; opaque red, for
		// example, gives 1, 0, 0, 1. A null color fails here before any call is sent.
		Native.manager.execMethod(AxesScene.class, this, method_setAxesAxisColor, 
				new Object[] {aFull.getComponents(new float[4])});
	}
	
    /**
     * Indices 0 to 5 select the native method, and each setter passes its own.
     */
    private static final int method_setAxesAxisColor = 0;
    
	public void setBoxColor(Color aFull) {
		Native.manager.execMethod(AxesScene.class, this, method_setAxesBoxColor, 
				new Object[] {aFull.getComponents(new float[4])});
	}
	
    private static final int method_setAxesBoxColor = 1;

	public void setTextColor(Color aFull) {
		Native.manager.execMethod(AxesScene.class, this, method_setAxesTextColor, 
				new Object[] {aFull.getComponents(new float[4])});
	}
	
    private static final int method_setAxesTextColor = 2;

	public void setBackgroundColor(Color aFull) {
		Native.manager.execMethod(AxesScene.class, this, method_setAxesBackgroundColor, 
				new Object[] {aFull.getComponents(new float[4])});
	}
	
    private static final int method_setAxesBackgroundColor = 3;

	public void setFontFace(String face) {
		Native.manager.execMethod(AxesScene.class, this, method_setFontFace, face);
	}
    private static final int method_setFontFace = 4;
	
	public void setBaseCamera(Camera c) {
		Native.manager.execMethod(AxesScene.class, this, method_setBaseCamera, c);
	}
    private static final int method_setBaseCamera = 5;
}
