// Stand-in for Thunderhead's shared library class thunderheadeng.gui.tool.Tool:
// an interaction mode of a view that receives its key and mouse events while
// it is the current tool of a ToolManager.
package thunderheadeng.gui.tool;

import java.awt.event.KeyAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;

public abstract class Tool extends KeyAdapter implements MouseListener, MouseMotionListener, MouseWheelListener {
	private final List<IToolListener> d_listeners = new ArrayList<IToolListener>();

	public void addToolListener(IToolListener l) {
		d_listeners.add(l);
	}

	public void removeToolListener(IToolListener l) {
		d_listeners.remove(l);
	}

	/** Called when the tool becomes the current tool. */
	public void activate() {
	}

	/** Called when the tool stops being the current tool. */
	public void deactivate() {
	}

	/** Stops what the tool is doing and tells its listeners. */
	public void cancel() {
		fireToolEnded(true);
	}

	/** Redraws what the tool shows on its surface. */
	public abstract void repaintSurface();

	protected void fireToolEnded(boolean cancelled) {
		for (IToolListener l : new ArrayList<IToolListener>(d_listeners))
			l.toolEnded(this, cancelled);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
	}
}
