// Stand-in for the native 3D renderer bridge: counts render requests. While
// rendering is paused the requested areas are gathered, and drawn in one go
// when it resumes; nothing is drawn here.
package thunderheadeng.scene3d.nativebuffered;

public abstract class ARenderCounter {
	private int d_pauseCount = 0;
	/** The union of the areas asked for while paused, or null. */
	private Viewport d_pending = null;

	/** Draws the area now. */
	protected abstract void forceRender(Viewport vp);

	/** The whole area of the surface. */
	protected abstract Viewport getFullVP();

	public synchronized void pauseRender() {
		d_pauseCount++;
	}

	public void render() {
		render(getFullVP());
	}

	public void render(Viewport vp) {
		synchronized (this) {
			if (d_pauseCount > 0) {
				if (d_pending == null)
					d_pending = new Viewport(vp.x(), vp.y(), vp.w(), vp.h());
				else
					d_pending.add(vp);
				return;
			}
		}
		forceRender(vp);
	}

	public void resumeRender() {
		resumeRender(false);
	}

	/**
	 * Ends one pause; when the last ends, draws what was asked for meanwhile.
	 *
	 * @param force draw the whole surface even if nothing was asked for
	 */
	public void resumeRender(boolean force) {
		Viewport vp;
		synchronized (this) {
			if (d_pauseCount > 0)
				d_pauseCount--;
			if (d_pauseCount > 0)
				return;
			vp = d_pending;
			d_pending = null;
		}
		if (vp == null && force)
			vp = getFullVP();
		if (vp != null)
			forceRender(vp);
	}
}
