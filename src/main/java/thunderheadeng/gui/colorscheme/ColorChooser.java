package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import thunderheadeng.gui.Modifiable;

/**
 * A simple color picker that uses a panel with a JColorChooser.
 */
public class ColorChooser {

    /**
     * Owner window of the color picker dialog
     */
    private Window d_owner;

    /**
     * Title used for the color picker dialog
     */
    private String d_title;

    private Color d_color;
    private SimpleColorChooser d_chooser;

    /**
     * Constructs a color chooser starting with the default background color
     * of a JButton.
     */
    public ColorChooser(Window owner, String title) {
        this(owner, title, new JButton().getBackground());
    }

    /**
     * Constructor that takes color as an argument
     */
    public ColorChooser(Window owner, String title, Color c) {
        d_owner = owner;
        d_title = title;
        // A null starting color becomes gray.
        if (c == null)
            d_color = Color.GRAY;
        else
            d_color = c;
    }

    /**
     * Creates a ColorButton for editing the color, starting with the current
     * color chosen.
     */
    public JButton createEditorButton() {
        // Buttons from this chooser read and write its d_color, so editing through one changes
        // what getColor() returns.
        ColorButton button = new ColorButton();
        button.setColor(d_color);
        return button;
    }

    public Color getColor() {
        return d_color;
    }

    public void setColor(Color c) {
        // Buttons already created show the new color only on their next repaint.
        d_color = c;
    }

    /**
     * Inner class: it has no color of its own and uses the enclosing chooser's d_color and dialog.
     */
    class ColorButton extends JButton implements Modifiable {
        private static final long serialVersionUID = 6914609526722247896L;
        private boolean d_modified = false;

        public ColorButton() {
            super();
            this.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // One dialog per ColorChooser, made on first click and shared by all its
                    // buttons. Only a return code of 1 applies the pick.
                    if (d_chooser == null)
                        d_chooser = new SimpleColorChooser(d_owner, d_title);
                    d_chooser.setColor(d_color);

                    int rc = d_chooser.doModal();
                    if (rc == 1) {
                        setColor(d_chooser.getColor());
                    }

                }
            });
            setText("MMM");
        }

        public void setColor(Color c) {
            d_color = c;
            d_modified = true;
            repaint();
        }

        public Color getColor() {
            return d_color;
        }

        public void paintComponent(Graphics g) {
            Rectangle r = getVisibleRect();

            // Paint the background and border instead of the default button face.
            g.setColor(getBackground());
            g.fillRect(0, 0, r.width, r.height);

            // super.paintComponent is never called, so the "MMM" text only sizes the button and is
            // never drawn.
            super.paintBorder(g);
            int x_inset = 6;
            int y_inset = 5;
            r.width -= 2 * x_inset + 1;
            r.height -= 2 * y_inset + 1;
            g.setColor(d_color);

            g.fillRect(x_inset, y_inset, r.width, r.height);
            g.setColor(Color.black);
            g.drawRect(x_inset, y_inset, r.width, r.height);
        }

        public boolean isModified() {
            return d_modified;
        }

        public void setModified(boolean mod) {
            d_modified = mod;
        }
    }
}
