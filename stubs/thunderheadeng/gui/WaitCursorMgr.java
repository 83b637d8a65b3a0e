// Stand-in for Thunderhead's shared library class thunderheadeng.gui.WaitCursorMgr:
// shows the wait cursor over a window while work runs; calls nest.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.RootPaneContainer;

public class WaitCursorMgr {
	private final Component d_target;
	private int d_depth = 0;

	public WaitCursorMgr(Component target) {
		d_target = target;
	}

	public void beginWaitCursor() {
		beginWaitCursor(true);
	}

	/**
	 * @param blockInput whether the window's input is blocked while waiting
	 */
	public void beginWaitCursor(boolean blockInput) {
		if (d_depth++ == 0) {
			Cursor wait = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
			if (blockInput && d_target instanceof RootPaneContainer) {
				Component glass = ((RootPaneContainer) d_target).getGlassPane();
				glass.setCursor(wait);
				glass.setVisible(true);
			}
			d_target.setCursor(wait);
		}
	}

	/**
	 * @param delay milliseconds the work is expected to take; the cursor shows
	 *            at once
	 */
	public void beginWaitCursor(int delay) {
		beginWaitCursor(true);
	}

	public void endWaitCursor() {
		if (d_depth == 0)
			return;
		if (--d_depth == 0) {
			if (d_target instanceof RootPaneContainer) {
				Component glass = ((RootPaneContainer) d_target).getGlassPane();
				glass.setCursor(null);
				glass.setVisible(false);
			}
			d_target.setCursor(null);
		}
	}

	public boolean isWaiting() {
		return d_depth > 0;
	}
}
