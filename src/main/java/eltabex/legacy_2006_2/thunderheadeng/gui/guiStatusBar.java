package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * Provides a visual area for messages and icons.
 */
public class guiStatusBar extends JPanel
    implements guiStatusMessageListener
{
    private static final long serialVersionUID = 382289285197631475L;

    public static Border BEVEL_BORDER = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
    public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(3, 3, 3, 3);
    public static final double SEPARATOR_HEIGHT_SCALE = 1.1;

    private ArrayList<JComponent> d_labels;
    private int d_paneHeight;
    private int d_nextX;
    private Border d_border;
    private guiStatusMessage d_message;

    public guiStatusBar() {
        super(new GridBagLayout());
        d_border = EMPTY_BORDER;
        // A single pane that stretches with weight 1.
        init(new double[] { -1 });
    }

    public guiStatusBar(String[] paneNames)
    {
        super(new GridBagLayout());
        d_border = EMPTY_BORDER;
        double[] paneWidths = new double[paneNames.length];
        // Every pane stretches equally with weight 1; name i goes to pane i.
        Arrays.fill(paneWidths, -1);
        init(paneWidths);
        for (int i = 0; i < paneNames.length; i++) {
            d_labels.get(i).setName(paneNames[i]);
        }
    }

    public guiStatusBar(double[] paneWidths)
    {
        super(new GridBagLayout());
        d_border = EMPTY_BORDER;
        init(paneWidths);
    }

    private void init(double[] paneWidths)
    {
        d_labels = new ArrayList<JComponent>();
        d_nextX = 0;

        JLabel label;
        label = new JLabel(" ");
        // Measured from a one-space label, so panes and separators keep a single-line height even
        // while empty.
        d_paneHeight = label.getPreferredSize().height;

        for (int i = 0; i < paneWidths.length; i++) {
            // The measured label becomes the first pane; each pane needs its own label, because a
            // component can have only one parent.
            addPane(label, paneWidths[i]);
            label = new JLabel(" ");
        }
    }

    /**
     * Adds a new pane with the given label.  The <i>width</i> is used
     * for the size specification: a negative value makes the pane
     * stretch with that weight, otherwise it is a fixed width.
     *
     * @param label Label to install into a guiStatusBar pane
     * @param width Width specifier the same as in the constructor
     * @return The index of the installed label
     */
    public int addPane(JComponent label, double width)
    {
        // The returned index counts panes, not grid columns: the third pane is index 2 but sits at
        // column 4, after a label, a separator, a label and a separator.
        int idx = d_labels.size();

        // Every pane after the first is preceded by a separator.
        if (idx > 0) {
            addSeparator();
        }

        // Add label
        d_labels.add(label);

        Border border = label.getBorder();
        // d_border sits outside and the label's own border inside.
        label.setBorder(BorderFactory.createCompoundBorder(d_border, border));

        int fill = GridBagConstraints.VERTICAL;
        double weight;
        // Width -2 stretches with weight 2, twice as much as a -1 pane; width 120.7 gives a fixed
        // 120 pixels at pane height, and 0 gives a fixed zero width.
        if (width < 0) {
            // Stretching
            fill = GridBagConstraints.BOTH;
            weight = -width;
        } else {
            // Fixed-width
            weight = 0;
            label.setPreferredSize(new Dimension((int)width, d_paneHeight));
        }
        GridBagUtil.add(this, label, d_nextX++, 0, 1, 1, 0, 0, 0, 0, fill,
            weight, 1);

        return idx;
    }

    /**
     * Adds a separator object between status bar panes.  Override to
     * change the look of the separator.
     */
    protected void addSeparator() {
        GridBagUtil.add(this,
            new JSeparator(SwingConstants.VERTICAL) {
                private static final long serialVersionUID = -2537905745371258892L;
                public Dimension getPreferredSize() {
                    // 10% taller than a pane and rounded: a pane height of 16 gives 17.6, so 18.
                    return new Dimension(super.getPreferredSize().width,
                        (int)Math.round(d_paneHeight * SEPARATOR_HEIGHT_SCALE));
                }
            },
            d_nextX++, 0, 1, 1,
            0, 0, 0, 0, GridBagConstraints.NONE,
            0, 0, GridBagConstraints.SOUTH);
    }

    /**
     * Sets a border to use for subsequent labels.  Updates existing labels.
     * The default border is guiStatusBar.EMPTY_BORDER.  Note: this method will
     * replace any borders set up for existing labels with this border.
     */
    public void setLabelBorder(Border border)
    {
        // Update default
        d_border = border;

        // Update existing labels
        for (JComponent label : d_labels) {
            label.setBorder(border);
        }
    }

    public void setStatusMessage(guiStatusMessage msg)
    {
        JButton button = new JButton();
        button.addActionListener(null);

        // The bar follows at most one message at a time; null detaches it.
        if (d_message != null) d_message.removeStatusListener(this);
        d_message = msg;
        if (d_message != null) d_message.addStatusListener(this);
    }

    /**
     * Sets the status text for pane zero.
     *
     * @param text Text for the status window.
     */
    public void setMessage(String text) {
        setMessage(0, text);
    }

    /**
     * Sets the status text for a particular pane.
     *
     * @param idx   Zero-based index of the pane to write.
     * @param text  Text to display in the specified pane.
     */
    public void setMessage(int idx, String text)
    {
        // A blank label would lose its height, so a single space is shown instead.
        if (text == null || text.equals("")) text = " ";
        // idx must lie between 0 and pane count minus 1, or the list throws
        // IndexOutOfBoundsException.
        JComponent label = d_labels.get(idx);
        if (label instanceof JLabel) {
            ( (JLabel)label).setText(text);
        } else {
            // Panes that are not JLabels receive the text only as their name.
            label.setName(text);
        }
    }

    public void clearMessages()
    {
        for (int i = 0; i < d_labels.size(); i++) {
            setMessage(i, "");
        }
    }

    //
    // Interface guiStatusMessageListener
    // Catches default status events and sends them to bar.
    //

    /** {@inheritDoc} */
    public void statusMessageChanged(String oldText, String newText)
    {
        // Shared-message updates always go to pane zero.
        setMessage(newText);
    }
}
