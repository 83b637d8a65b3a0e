/*
 * A render surface that relies on a backing concrete surface, which may be supplied later. The
 * backing reference is sent after the base-class native data. Rendering and the maximum-size query
 * are native method calls that are flushed at once.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Dimension;

import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.io.nativexfer.Native;

public class VirtualRenderSurface extends ARenderSurface {
	private static final long serialVersionUID = -4801507619126709021L;

	private IConcreteRenderSurface d_backingSurface = null;

// native method ids
	private static final int
			method_render = 0,
			method_getMaximumSize = 1;

	/**
	 * @param backingSurface may be null, if you want to set it later using setBackingSurface()
	 */
	public VirtualRenderSurface(IConcreteRenderSurface backingSurface) {
		d_backingSurface = backingSurface;
		markNativeDirty();
	}

	public IConcreteRenderSurface getBackingSurface() {
		return d_backingSurface;
	}

	public void setBackingSurface(IConcreteRenderSurface backingSurface) {
		d_backingSurface = backingSurface;
		markNativeDirty();
	}

	public void writeNativeData(INativeStream is) {
		// The base-class fields are written first and the backing surface last, matching the order
		// the native side reads them in.
		super.writeNativeData(is);
		is.write(d_backingSurface);
	}

	public Class resolveNativeClass() {
		return VirtualRenderSurface.class;
	}

// methods

	protected void forceRender(Viewport dstRect) {
		Native.manager.execMethod(VirtualRenderSurface.class, this, method_render,
			dstRect);
		// Flushing sends the queued render call now instead of waiting for a later flush.
		Native.manager.flush();
	}

	public Dimension getMaximumSize() {
		// The write buffer stays locked from the request until both ints are read, so no other
		// call can interleave. flush() delivers the request, and the reply comes back as width,
		// then height.
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(VirtualRenderSurface.class, this, method_getMaximumSize);
		Native.manager.flush();
		int w = Native.manager.readInt(),
			h = Native.manager.readInt();
		Native.manager.unlockWriteBuffer();
		return new Dimension(w, h);
	}

	public void repaint() {
		// Delegates to the inherited render().
		render();
	}
}
