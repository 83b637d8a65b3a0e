/*
 * Java handle for a native renderer layer that holds a camera and a set of renderable roots.
 * Adding, removing, clearing, auto z-fit and camera changes are each forwarded as one indexed
 * native call.
 */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.io.nativexfer.ANativeObject;
import thunderheadeng.io.nativexfer.Native;

public class BasicRenderer extends ANativeObject implements ILayer {
	private static final long serialVersionUID = -7085015474409272411L;
	
	public BasicRenderer() {
    	// The cast picks the varargs constructor, giving a null camera with no roots.
    	this((Camera)null);
    }

	public BasicRenderer(Scene scene) {
		// The scene becomes the only root and supplies the camera.
		this(scene.getCamera(), scene);
	}
	
    public BasicRenderer(Camera camera, IRenderable ... roots) {
    	setCamera(camera);
    	// Roots are added in the given order, and nativeConstructed runs only after the camera and
    	// all roots have been sent.
    	for (IRenderable ir : roots)
    		add(ir);
    	nativeConstructed(BasicRenderer.class);
    }
    
    public Class resolveNativeClass() {return BasicRenderer.class;}

	public void add(IRenderable ir) {
		Native.manager.execMethod(BasicRenderer.class, this, method_add, ir);
	}
	private static final int method_add = 0;
	
	public void remove(IRenderable ir) {
		Native.manager.execMethod(BasicRenderer.class, this, method_remove, ir);
	}
	private static final int method_remove = 1;
	
	public void clear() {
		Native.manager.execMethod(BasicRenderer.class, this, method_clear);
	}
	private static final int method_clear = 2;

	public void setAutoZFit(boolean doit) {
		Native.manager.execMethod(BasicRenderer.class, this, method_setAutoZFit, doit);
	}
	private static final int method_setAutoZFit = 3;
	
	public void setCamera(Camera c) {
		Native.manager.execMethod(BasicRenderer.class, this, method_setCamera, c);
	}
	private static final int method_setCamera = 4;
}
