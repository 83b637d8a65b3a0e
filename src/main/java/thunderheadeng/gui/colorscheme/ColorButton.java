package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;

import javax.swing.JButton;

import eltabex.Intl;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.util.ColorPool;

import thunderheadeng.gui.Application;

/**
 * Represents a color as a colored rectangle. May be edited by clicking the
 * button.
 */
public class ColorButton extends JButton implements Modifiable {
    private static final long serialVersionUID = -6531505849770221371L;

    private SimpleColorChooser d_chooser;
    private Color d_color;
    private boolean d_modified = false;
    private final List d_observers;

    /**
     * Starts with the button's own background, so an unset swatch blends into the button.
     */
    public ColorButton() {
        d_color = getBackground();
        d_observers = new LinkedList();
        this.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editColor();
            }
        });
        // The text only sizes the button; the swatch is painted over it.
        setText("MMM");
    }

    /**
     * The dialog is created on first use and reused. Only a return code of 1 stores the color and
     * notifies observers.
     */
    public void editColor() {
        if (d_chooser == null)
            d_chooser = new SimpleColorChooser(Application.getApp().getActiveFrame(), Intl.intl("Color"));
        d_chooser.setColor(d_color);

        int rc = d_chooser.doModal();
        if (rc == 1) {
            setColor(d_chooser.getColor());
            yell();
        }
    }

    /**
     * Marks modified and repaints but notifies no observers; only editColor does.
     */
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
        super.paintComponent(g);
        int x_inset = 6;
        int y_inset = 5;
        // drawRect spans width+1 pixels, so subtracting 13 keeps 6 on each side: a 60-wide button
        // gets a swatch over x 6..53.
        r.width -= 2 * x_inset + 1;
        r.height -= 2 * y_inset + 1;
        Color c;
        if (d_color.getAlpha() == 255) {
            c = d_color;
        } else {
            // Draw the swatch fully opaque.
            c = new Color(d_color.getRed(), d_color.getGreen(), d_color.getBlue(), 255);
            c = ColorPool.get(c);
        }

        g.setColor(c);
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

    /**
     * Observers receive update(null, null) and must not add or remove observers while being
     * notified.
     */
    public void yell() {
        for (Iterator itr = d_observers.iterator(); itr.hasNext();) {
            Observer obs = (Observer) itr.next();
            obs.update(null, null);
        }
    }

    public void addObserver(Observer obs) {
        d_observers.add(obs);
    }

    public void deleteObserver(Observer obs) {
        d_observers.remove(obs);
    }

}
