/*
 * Combo box that records whether it has changed and can check that its selection is an integer
 * within a ValueRange. Any action event it fires sets the modified flag, which stays set until
 * setModified clears it. validateData parses the selected item. On failure it shows a warning and
 * queues a focus request back to the box.
 */
package eltabex.legacy_2006_2.thunderheadeng.gui;

import javax.swing.SwingUtilities;

import eltabex.legacy_2006_2.thunderheadeng.util.IntValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.ValueRange;

public class guiComboBox extends javax.swing.JComboBox implements Modifiable,
        Validateable {
    private static final long serialVersionUID = -2137489260497858960L;
    /**
     * Replaced through setRange; values are checked only when this range reports a minimum or
     * maximum check.
     */
    private ValueRange d_range = IntValueRange.createUncheckedRange();
    private boolean d_modified = false;

    public guiComboBox() {
        super();
        init(null);
    }

    public guiComboBox(final Object[] items) {
        super(items);
        init(null);
    }

    public guiComboBox(final java.util.Vector v) {
        super(v);
        init(null);
    }

    public guiComboBox(final javax.swing.ComboBoxModel aModel) {
        super(aModel);
        init(null);
    }

    private void init(final ValueRange range) {
        setControls();
        // Every constructor runs init, so the flag is tracked from construction on.
        attachModifiedListener();
    }

    public void setRange(final ValueRange range) {
        d_range = range;
    }

    private void attachModifiedListener() {
        addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(final java.awt.event.ActionEvent e) {
                d_modified = true;
            }
        });
    }

    public boolean isModified() {
        return d_modified;
    }

    public void setModified(final boolean flag) {
        d_modified = flag;
    }

    public void setItems(final Object[] items) {
        setModel(new javax.swing.DefaultComboBoxModel(items));
    }

    private void setControls() {
    }

    public java.awt.Dimension getPreferredSize() {
        final java.awt.Dimension preferred = super.getPreferredSize();
        // Keeps the natural width but fixes the height at 24 pixels.
        return new java.awt.Dimension(preferred.width, 24);
    }

    public boolean validateData() {
        // A disabled box always passes.
        if (!isEnabled() || (!d_range.checksMin() && !d_range.checksMax())) {
            // No need to validate.
            return true;
        } else {
            int numValue = 0;

            try {
                // String.valueOf turns a null selection into "null", which fails to parse just
                // like "abc". "12" parses to 12 and goes on to the range check.
                numValue = Integer.parseInt(String.valueOf(getSelectedItem()));
            } catch (final NumberFormatException e) {
                showMessageBox("The entry \"" + String.valueOf(getSelectedItem())
                        + "\" is invalid.\n" + "Please enter "
                        + d_range.describeRange() + ".");
                requestFocusHack();
                return false;
            }

            // This point is reached only after a successful parse, so the selected item is
            // non-null for the toString call below.
            if (!d_range.checkValue(numValue)) {
                showMessageBox("The entry \"" + getSelectedItem().toString()
                        + "\" is invalid.\n" + "Please enter "
                        + d_range.describeRange() + ".");
                requestFocusHack();
                return false;
            } else {
                return true;
            }
        }
    }

    protected void showMessageBox(final String message) {
        javax.swing.JOptionPane.showMessageDialog(null, message,
                "Invalid Entry", javax.swing.JOptionPane.WARNING_MESSAGE);
    }

    protected void requestFocusHack() {
        // The request is queued on the Swing event thread, so it runs after the current event has
        // been handled.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                guiComboBox.this.requestFocus();
            }
        });
    }

}
