package eltabex.mv.tools;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Collections;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.mv.ModelView;
import eltabex.mv.Picker;
import eltabex.mv.displays.LabelMgr;
import eltabex.mv.gui.SurfaceHover;

import thunderheadeng.gui.tool.Tool;

/**
 * The model view's tool for looking around: a drag turns the camera about
 * what it looks at (moves it in the 2D view; with Shift or the middle
 * button, moves it), the wheel zooms, a click selects the object under the
 * pointer (with Ctrl, adds it to the selection), and resting the pointer on
 * an object shows its surface and colour in a hover window.
 */
public class NavigateTool extends Tool {
	/** How long the pointer rests before the hover window shows (ms). */
	private static final int HOVER_DELAY = 600;

	private final ModelView d_mv;
	private final Timer d_hoverTimer;
	private SurfaceHover d_hover;
	private Point d_last;
	private boolean d_dragged;

	public NavigateTool(ModelView mv) {
		d_mv = mv;
		// The timer fires once, at the pointer's last position. d_last is null until the first
		// mouse event.
		d_hoverTimer = new Timer(HOVER_DELAY, e -> {
			if (d_last != null)
				showHover(d_last.x, d_last.y);
		});
		d_hoverTimer.setRepeats(false);
	}

	/** Closes the hover window. */
	public void dispose() {
		d_hoverTimer.stop();
		if (d_hover != null)
			d_hover.dispose();
	}

	@Override
	public void repaintSurface() {
		d_mv.repaint();
	}

	@Override
	public void deactivate() {
		d_hoverTimer.stop();
		hideHover();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// A press starts a possible drag or click and hides the hover window.
		d_last = e.getPoint();
		d_dragged = false;
		d_hoverTimer.stop();
		hideHover();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// Each delta is measured from the previous event, not from the press. d_last is set by the
		// press that starts the drag.
		int dx = e.getX() - d_last.x, dy = e.getY() - d_last.y;
		d_last = e.getPoint();
		d_dragged = true;
		// The middle button or Shift pans; any other drag orbits.
		if (SwingUtilities.isMiddleMouseButton(e) || (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0)
			d_mv.pan(dx, dy);
		else
			d_mv.orbit(dx, dy);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// A release that ends a drag selects nothing. Only a left click selects.
		if (!d_dragged && SwingUtilities.isLeftMouseButton(e))
			select(e.getX(), e.getY(), (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// For example, a rotation of -1 gives a factor of 1.1, and +1 gives 1/1.1 ≈ 0.909.
		// Fractional rotations from precise wheels scale smoothly between these.
		d_mv.zoom(Math.pow(1.1, -e.getPreciseWheelRotation()));
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		d_last = e.getPoint();
		hideHover();
		// Restarted on every move, so the window shows only once the pointer has rested for
		// HOVER_DELAY.
		d_hoverTimer.restart();
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// Leaving the canvas stops the timer but leaves a window already shown.
		d_hoverTimer.stop();
	}

	/**
	 * Selects the object shown at the pixel (with add, adds it to the
	 * selection); a click on nothing clears the selection.
	 */
	public void select(int x, int y, boolean add) {
		Picker.Hit hit = d_mv.getPicker().pickObject(x, y);
		// A Ctrl-click on nothing leaves the selection as it is.
		if (hit != null && add)
			d_mv.getDomain().getSelectionModel().select(hit.obj);
		else if (hit != null)
			d_mv.getDomain().getSelectionModel().setSelection(Collections.singletonList(hit.obj));
		else if (!add)
			d_mv.getDomain().getSelectionModel().clearSelection();
	}

	/**
	 * Shows the hover window of the object shown at the pixel: its name, the
	 * surface of the face there (for an object with surfaces) and the colour
	 * given to the face; hides it over nothing, or over an object that has
	 * neither.
	 *
	 * @return the window, or null over nothing
	 */
	public SurfaceHover showHover(int x, int y) {
		Picker.Hit hit = d_mv.getPicker().pickObject(x, y);
		if (hit == null) {
			hideHover();
			return null;
		}
		Surface surf = hit.getSurface();
		Color color = hit.getColor();
		// The window is made on first use and reused afterwards.
		if (d_hover == null)
			d_hover = new SurfaceHover(d_mv.getCanvas());
		// The flags tell the window whether to show the surface row and the colour row.
		d_hover.update(LabelMgr.getLabel(hit.obj), surf != null, surf, color != null, color);
		return d_hover;
	}

	private void hideHover() {
		if (d_hover != null && d_hover.isVisible())
			d_hover.setVisible(false);
	}
}
