// Stand-in for Thunderhead's shared library class thunderheadeng.gui.HoverWindow:
// a small undecorated window of information about what the mouse pointer
// rests on in an anchor component. It shows beside the pointer (kept on the
// screen), never takes the focus, and hides when the pointer leaves the
// anchor or the anchor is hidden.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.UIManager;

public class HoverWindow extends JWindow {
	private static final long serialVersionUID = 1L;

	/** Pixels between the pointer and the window. */
	private static final int OFFSET = 16;

	private final Component d_anchor;
	/** Where the pointer was last seen over the anchor (in its coordinates), or null. */
	private Point d_pointer;

	public HoverWindow(Window owner, Component anchor) {
		super(owner);
		d_anchor = anchor;
		setFocusableWindowState(false);
		setType(Type.POPUP);

		JPanel content = new JPanel();
		Color bg = UIManager.getColor("ToolTip.background");
		content.setBackground(bg != null ? bg : new Color(255, 255, 225));
		content.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(4, 6, 4, 6)));
		setContentPane(content);

		MouseAdapter pointer = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				d_pointer = e.getPoint();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				d_pointer = e.getPoint();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				d_pointer = null;
				setVisible(false);
			}
		};
		anchor.addMouseListener(pointer);
		anchor.addMouseMotionListener(pointer);
		anchor.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
				setVisible(false);
			}
		});
	}

	/** Shown, the window is placed beside the pointer; never while the anchor isn't showing. */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			if (!d_anchor.isShowing())
				return;
			place();
		}
		super.setVisible(visible);
	}

	/** Beside the pointer (or the anchor's middle), within the screen the anchor is on. */
	private void place() {
		Point at = d_pointer != null ? new Point(d_pointer)
				: new Point(d_anchor.getWidth() / 2, d_anchor.getHeight() / 2);
		Point origin = d_anchor.getLocationOnScreen();
		at.translate(origin.x + OFFSET, origin.y + OFFSET);

		Dimension size = getSize();
		Rectangle screen = d_anchor.getGraphicsConfiguration().getBounds();
		if (at.x + size.width > screen.x + screen.width)
			at.x = Math.max(screen.x, at.x - size.width - 2 * OFFSET);
		if (at.y + size.height > screen.y + screen.height)
			at.y = Math.max(screen.y, at.y - size.height - 2 * OFFSET);
		setLocation(at);
	}
}
