package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.SwingUtilities;

/****************************************************************
 * guiURLLabel: Extension of JLabel for a URL-based link
 * 
 */
public class guiURLLabel extends guiLabel {
    private static final long serialVersionUID = -1557381111970807806L;

    private final String d_url;
    /**
     * Normal and hover colors are both blue, so on hover only the cursor visibly changes.
     */
    private final Color COLOR_NORMAL = Color.BLUE;
    private final Color COLOR_HOVER = Color.BLUE;
    private final Color COLOR_ACTIVE = COLOR_NORMAL;

    /**
     * The color restored on mouse exit. It becomes COLOR_ACTIVE once the label is pressed or
     * clicked, so the link keeps its active color afterwards.
     */
    private Color mouseOutDefault;

    /**
     * Construct with the specified URL string. This string does not need to be
     * a valid URL; it is just displayed and used to 'Launch' when this is
     * clicked.
     * 
     * @param url
     */
    public guiURLLabel(String url) {
        super(url);
        addMouseListener(new MyMouseListener());
        setForeground(COLOR_NORMAL);
        mouseOutDefault = COLOR_NORMAL;
        setOpaque(true);
        this.d_url = url;
    }

    private class MyMouseListener implements MouseListener {
        public void mouseClicked(MouseEvent e) {
            setForeground(COLOR_ACTIVE);
            mouseOutDefault = COLOR_ACTIVE;
            try {
                // A launch failure is only printed; the label still shows as active.
                Win32.launchUrl(d_url);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        public void mouseReleased(MouseEvent e) {
        } // Needed for interface

        public void mousePressed(MouseEvent e) {
            mouseOutDefault = COLOR_ACTIVE;
        }

        public void mouseEntered(MouseEvent e) {
            setForeground(COLOR_HOVER);
            // The cursor is set on the root window, not the label, so mouseExited must restore the
            // default.
            getOwner().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        private Component getOwner() {
            return SwingUtilities.getRoot(guiURLLabel.this);
        }

        public void mouseExited(MouseEvent e) {
            setForeground(mouseOutDefault);
            getOwner().setCursor(Cursor.getDefaultCursor());
        }
    }
}
