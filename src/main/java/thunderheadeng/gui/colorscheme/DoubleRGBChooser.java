package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.colorchooser.AbstractColorChooserPanel;

import eltabex.Intl;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.ColorPool;
import thunderheadeng.util.DoubleVR;

/**
 * Color chooser panel that edits red, green and blue as numbers from 0 to 1.
 */
public class DoubleRGBChooser extends AbstractColorChooserPanel {

    private static final long serialVersionUID = 6665713942823059278L;

    /**
     * The three double fields for red, green, and blue
     */
    private guiDoubleField d_red;
    private guiDoubleField d_green;
    private guiDoubleField d_blue;

    /*
     * Prevent the updates coming from the color model due to field changes
     * from triggering updates within the fields.
     */
    private boolean d_pauseUpdate = false;

    /** Updates the contents of the chooser. */
    public void updateChooser() {
        // Skipped while a keystroke is being applied, so the field being typed in is not rewritten
        // by its own change.
        if (!d_pauseUpdate) {
            Color color = getColorFromModel();
            // Components are 0..1 floats: red 255 shows as 1.0, red 128 as about 0.502.
            float[] comp = color.getRGBColorComponents(null);
            d_red.setValue(comp[0]);
            d_green.setValue(comp[1]);
            d_blue.setValue(comp[2]);
        }
    }

    /** Defines the content pane of this chooser. */
    protected void buildChooser() {
        // There is no need for a panel, just put the elements
        // directly into the color chooser.
        setLayout(new GridBagLayout());

        guiLabel rl, gl, bl;
        rl = new guiLabel(Intl.intl("Red") + ":");
        gl = new guiLabel(Intl.intl("Green") + ":");
        bl = new guiLabel(Intl.intl("Blue") + ":");

        // Both ends are inclusive, matching the range Color's float constructor accepts.
        DoubleVR range = DoubleVR.between(0.0, 1.0, true, true);
        d_red = new guiDoubleField(range);
        d_green = new guiDoubleField(range);
        d_blue = new guiDoubleField(range);

        // Insets for the label and field grid.
        int left = 5;
        int right = 11;
        int singleL = 12;
        int singleR = 12;
        int hypot = 0;
        GridBagUtil.add(this, rl, 0, 0, 1, 1, singleL, singleR, left, right);
        GridBagUtil.add(this, gl, 0, 1, 1, 1, hypot, singleR, left, right);
        GridBagUtil.add(this, bl, 0, 2, 1, 1, hypot, singleR, right, right);
        GridBagUtil.add(this, d_red, 1, 0, 1, 1, singleR, hypot, left, right);
        GridBagUtil.add(this, d_green, 1, 1, 1, 1, hypot, hypot, left, right);
        GridBagUtil.add(this, d_blue, 1, 2, 1, 1, hypot, hypot, right, right);
        GridBagUtil.addGlue(this);

        KeyAdapter ls = new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                guiDoubleField f = (guiDoubleField) e.getSource();
                // Only a value that passes validation reaches the model; invalid text is left for
                // the user to correct.
                if (f.validateData(false, false)) {
                    // Set before setSelectedColor, whose change event calls updateChooser.
                    d_pauseUpdate = true;

                    // Construct a new color from the field values
                    Color color = ColorPool.get(new Color(getValue(d_red), getValue(d_green), getValue(d_blue)));
                    // The new color is opaque, and Color rounds each value to 0..255: 0.5 becomes
                    // 128.
                    getColorSelectionModel().setSelectedColor(color);

                    d_pauseUpdate = false;
                }
            }
        };
        d_red.addKeyListener(ls);
        d_green.addKeyListener(ls);
        d_blue.addKeyListener(ls);

    }

    /**
     * Cast to float for Color's float constructor.
     */
    private static float getValue(guiDoubleField dbf) {
        return (float) dbf.getValue().doubleValue();
    }

    public String getDisplayName() {
        return "RGB";
    }

    public Icon getSmallDisplayIcon() {
        return null;
    }

    public Icon getLargeDisplayIcon() {
        return null;
    }

}
