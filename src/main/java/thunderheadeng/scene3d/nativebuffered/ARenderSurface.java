/*
 * Base for surfaces that mirror a scene layout and pixel size to a native counterpart and render
 * through a shared counter. Setters store the state on the Java side and mark it dirty, and
 * writeNativeData later sends the layout followed by the width and height. Render, pause and
 * resume requests all go to one ARenderCounter, which calls back into the subclass's forceRender.
 * When no viewport is given, the whole surface is used. updateLayout instead asks the native side
 * directly.
 */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.io.nativexfer.INativelyMirrored;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.FPSTimer;

public abstract class ARenderSurface
extends ANativelyMirrored
implements INativelyMirrored, IRenderSurface
{
	private static final long serialVersionUID = -1383208275649557529L;
	
	private SceneLayout d_sceneLayout = null;
	
	private int d_width, d_height;
	private FPSTimer d_fpsTimer = new FPSTimer();
	
	private Thread d_animatingThread = null;
	
	//override this to implement local rendering (this is filled up by subclasses):
	protected abstract void forceRender(Viewport vp);
	
	//render requests are counted on the Java side and forwarded to forceRender:
	private ARenderCounter d_renderCounter = new ARenderCounter() {
		protected void forceRender(Viewport vp) {
			ARenderSurface.this.forceRender(vp);
		}
		
		protected Viewport getFullVP() {
			return new Viewport(0, 0, ARenderSurface.this.getWidth(), ARenderSurface.this.getHeight());
		}
	};
	
	@Override
	public void writeNativeData(INativeStream str) {
		// The layout is written before the two ints, and the data must be read back in that same
		// order.
		str.write(d_sceneLayout);
		str.writeInts(d_width, d_height);
	}

	public Class resolveNativeClass() {
		// Every subclass reports this base class here, so all of them share one native class.
		return ARenderSurface.class;
	}

	public void setLayout(SceneLayout sl) {
		d_sceneLayout = sl;
		markNativeDirty();
	}

	public SceneLayout getLayout() {
		return d_sceneLayout;
	}

	public void updateLayout() {
		Native.manager.execMethod(ARenderSurface.class, this, method_updateLayout);
	}
    private static final int method_updateLayout = 0;

	public void setSize(int width, int height) {
		d_width = width;
		d_height = height;
		markNativeDirty();
	}

	public int getWidth() {
		return d_width;
	}

	public int getHeight() {
		return d_height;
	}
	
	public FPSTimer getFPSTimer() {return d_fpsTimer;}
	
	public void pauseRender() {
		d_renderCounter.pauseRender();
	}
	public void render() {
		d_renderCounter.render();
	}
	public void render(Viewport vp) {
		d_renderCounter.render(vp);
	}
	public void resumeRender() {
		d_renderCounter.resumeRender();
	}
	public void resumeRender(boolean force) {
		d_renderCounter.resumeRender(force);
	}
}
