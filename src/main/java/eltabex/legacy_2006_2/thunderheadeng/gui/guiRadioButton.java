/*
 * A radio button that remembers whether its selection has changed since the flag was last cleared,
 * so guiPanel's recursive isModified and setModified walks can include it. Each constructor shifts
 * the margin two pixels left and installs the listener that raises the flag.
 */
package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JRadioButton;

public class guiRadioButton extends JRadioButton
    implements Modifiable
{
    private static final long serialVersionUID = 7639690625139179467L;

    /**
     * Raised by any change of selection state, whether made by the user or by code, and lowered
     * only through setModified.
     */
    private boolean d_modified;

    public guiRadioButton()
    {
        d_modified = false;
        setMargin(new Insets(0, -2, 0, 0));
        addModificationListener();
    }

    public guiRadioButton(String text)
    {
        super(text);
        d_modified = false;
        setMargin(new Insets(0, -2, 0, 0));
        addModificationListener();
    }

    public guiRadioButton(String text, boolean selected)
    {
        super(text, selected);
        d_modified = false;
        setMargin(new Insets(0, -2, 0, 0));
        addModificationListener();
    }

    private void addModificationListener()
    {
        addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    d_modified = true;
                }
            });
    }

    /** {@inheritDoc} */
    public boolean isModified()
    {
        return d_modified;
    }

    /** {@inheritDoc} */
    public void setModified(boolean modified)
    {
        d_modified = modified;
    }
}
