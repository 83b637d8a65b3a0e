package eltabex.mv.displays;

/**
 * What the display managers did about a batch of model changes, for the
 * model view to act on once they are all done.
 */
public class EventResult {
	/**
	 * These flags are only ever set, never cleared.
	 */
	private boolean d_repaint = false;
	private boolean d_boundsChanged = false;

	/** The view must be drawn again. */
	public void repaint() {
		d_repaint = true;
	}

	/** Objects were shown, hidden, added, removed or moved: what is shown spans another box. */
	public void boundsChanged() {
		d_boundsChanged = true;
		// A change of bounds always implies a repaint.
		d_repaint = true;
	}

	public boolean needsRepaint() {
		return d_repaint;
	}

	public boolean areBoundsChanged() {
		return d_boundsChanged;
	}
}
