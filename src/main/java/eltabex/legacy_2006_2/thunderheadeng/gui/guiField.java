package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Text field base that selects its contents on keyboard focus and can validate itself when focus
 * leaves for good; subclasses supply the Modifiable and Validateable methods.
 */
public abstract class guiField extends JTextField
    implements Modifiable, Validateable
{
    private static final long serialVersionUID = 4602297863292747647L;

    private boolean d_selectAll;
    private boolean d_validate;

    public guiField()
    {
        d_selectAll = true;
        d_validate = false;
        Dimension size = getPreferredSize();
        // Fixed preferred width of 90 pixels; the height is kept from the look and feel.
        setPreferredSize(new Dimension(90, size.height));
        setHorizontalAlignment(JTextField.LEFT);

        // Have an entry field select its contents when it gets focus.
        // This way, the user can just start typing to replace its
        // contents.
        addFocusListener(new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    // Deferred so the flag is read only after events already queued, such as the
                    // mouse press that caused the focus, have been handled.
                    SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                if (d_selectAll) selectAll();
                            }
                        });
                }

                public void focusLost(FocusEvent e) {
                    // Temporary losses, such as another window taking focus, neither reset the
                    // flag nor validate, so the user can return and keep editing.
                    if (!e.isTemporary()) {
                        // Re-arm select-all so the next keyboard focus selects again, even after a
                        // click cleared it.
                        d_selectAll = true;

                        // If we are supposed to auto-validate ourselves and
                        // this field is not a temporary event, validate.
                        if (d_validate) validateData();
                    }
                }
            });

        // Don't select all of the contents if the user pressed the
        // mouse, and the field gains focus because of this.
        addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    d_selectAll = false;
                }
            });
    }

    /**
     * Enables validation when this component loses focus.
     */
    public void setAutoValidate(boolean enabled)
    {
        d_validate = enabled;
    }

    /**
     * Derived classes define when this component should validate.
     * Meant to be overridden when autoValidate functionality is needed.
     */
    protected boolean shouldValidate()
    {
        // By default, we validate only if we are enabled.
        return isEnabled();
    }

    /**
     * Draws a standard warning message box.
     */
    protected void showMessageBox(String text)
    {
        JOptionPane.showMessageDialog(null, text, "Invalid Entry",
                                      JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Request's focus on this object, deferring the request until after
     * the UI has been updated.  Useful when overriding Validateable functionality.
     */
    protected void requestFocusHack()
    {
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    requestFocus();
                }
            });
    }

    private void setControls()
    {
        Dimension size = getPreferredSize();
        setPreferredSize(new Dimension(size.width, 24));
    }
}
