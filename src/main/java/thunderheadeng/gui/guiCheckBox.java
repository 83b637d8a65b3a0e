/*
 * A check box that remembers whether its selection has changed since its flag was last cleared,
 * and can be bound to a Command that supplies its text, icon, selection and enabled state. The
 * Command constructor first chains to the label constructors, so the margin and flag setup run
 * before the command's values are applied. After that, every click runs the command through
 * CmdListener.
 */
package thunderheadeng.gui;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class guiCheckBox extends JCheckBox implements Modifiable
{
    private static final long serialVersionUID = -4865710298998314121L;
    private Command d_command;
    private boolean d_modified;

    public guiCheckBox(Command command)
    {
        // Chaining with an empty label lets the shared setup run first; the command's name then
        // replaces the label.
        this("");
        d_command = command;
        this.setText(d_command.name());
        this.setIcon(d_command.icon());
        this.setSelected(d_command.isSelected());
        this.setEnabled(d_command.isEnabled());
        this.addActionListener(new CmdListener());
        this.addChangeListener(new HelpListener());
    }

    public guiCheckBox( String label)
    {
        this(label, false);
    }

    public guiCheckBox( String label, boolean state)
    {
        super(label,state);
        setFont();
        d_modified = false;
        // The negative left inset shifts the box and its text 2 pixels to the left.
        this.setMargin(new Insets(0, -2, 0, 0));
    }

    @Override protected void fireItemStateChanged(ItemEvent item)
    {
        // The flag is set before listeners are notified, so a listener that calls isModified
        // already sees true.
        d_modified = true;
        super.fireItemStateChanged(item);
    }

    @Override public boolean isModified()
    {
        return d_modified;
    }

    @Override public void setModified(boolean modified)
    {
        d_modified = modified;
    }

    private void setFont()
    {
        // No-op
    }

    /**
     * This requires the Command constructor. The command refreshes its status before isEnabled is
     * read, so the box shows the current state.
     */
    public void updateEnabled()
    {
        d_command.updateStatus();
        setEnabled(d_command.isEnabled());
    }

    class HelpListener implements ChangeListener
    {
        @Override public void stateChanged(ChangeEvent e)
        {
            // No-op
        }
    }

    class CmdListener implements ActionListener
    {
        /**
         * The cast relies on this listener being added only to a guiCheckBox, which the Command
         * constructor does.
         */
        @Override public void actionPerformed(ActionEvent e)
        {
            ((guiCheckBox) e.getSource()).d_command.execute();
        }
    }

}
