package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This class serves as a base class for assisting with some
 * interface-specific functionality.  Most notably, it detects changes
 * to the user interface within a subcomponent and catches them.
 */
public class guiPanel extends JPanel
    implements Modifiable, Validateable, ContainerListener
{
    private static final long serialVersionUID = -7362059825982760180L;

    private boolean d_validateInvisible;
    private boolean d_validateDisabled;

    /**
     * Single listener hooked onto every registered child; observers added through addObserver are
     * attached to it.
     */
    protected final Comm d_comm;

    public guiPanel() {
        this(new BorderLayout());
    }

    public guiPanel(LayoutManager layout)
    {
        super(layout);
        d_validateInvisible = true;
        // By default a hidden form still validates but a disabled one does not; shouldValidate
        // combines both flags.
        d_validateDisabled = false;

        d_comm = new Comm();
    }

    /** {@inheritDoc} */
    public boolean isModified()
    {
        return isModified(this);
    }

    /**
     * Walks through the user interface for a form, stopping when a
     * modified field is found.
     */
    private static boolean isModified(Container parent)
    {
        final int nComponents = parent.getComponentCount();
        for (int i = 0; i < nComponents; i++) {
            final Component child = parent.getComponent(i);
            // A Modifiable child answers for its whole subtree, so recursion only enters
            // containers that are not Modifiable. An empty panel reports false.
            if (child instanceof Modifiable &&
                ( (Modifiable)child).isModified()) {
                return true;
            } else if (child instanceof Container) {
                if (isModified( (Container)child)) return true;
            }
        }
        return false;
    }

    /**
     * If true, the form will be validated (typically with a dialog)
     * even if it is invisible.  Defaults to true.
     */
    public boolean getValidateInvisible()
    {
        return d_validateInvisible;
    }

    /**
     * Specifies if an invisible form should be validated or not
     * (typically with a dialog).  Defaults to true.
     */
    public void setValidateInvisible(boolean enabled)
    {
        d_validateInvisible = enabled;
    }

    /**
     * If true, the form will be validated even when disabled.  Defaults
     * to false.
     */
    public boolean getValidateDisabled()
    {
        return d_validateDisabled;
    }

    /**
     * Specifies if an disabled form should be validated or not.  Defaults
     * to false.
     */
    public void setValidateDisabled(boolean enabled)
    {
        d_validateDisabled = enabled;
    }

    /**
     * Derived classes define when this component should validate.
     * Adds extra validation controls to base class based on visibility
     * and enabled states.
     */
    protected boolean shouldValidate()
    {
        // With the defaults, a hidden enabled panel validates, while a visible disabled one is
        // skipped unless setValidateDisabled(true) was called.
        return (isVisible() || getValidateInvisible()) &&
            (isEnabled() || getValidateDisabled());
    }

    /** {@inheritDoc} */
    public boolean validateData()
    {
        if (shouldValidate()) {
            return validateData(this);
        }

        // If not validating in the current state, return valid
        return true;
    }

    /**
     * Walks through the user interface for a form, validating
     * along the way.  If any component fails validation, the process
     * aborts and returns false.  Otherwise, true indicates that
     * everything passed.
     */
    private static boolean validateData(Container parent)
    {
        final int nComponents = parent.getComponentCount();
        for (int i = 0; i < nComponents; i++) {
            final Component child = parent.getComponent(i);
            // Nested guiPanels apply their own shouldValidate here. The walk stops at the first
            // failure, so later fields are not checked.
            if (child instanceof Validateable) {
                if ( !( (Validateable)child).validateData()) return false;
            } else if (child instanceof Container) {
                if ( !validateData( (Container)child)) return false;
            }
        }
        return true;
    }

    /**
     * Sets change flags in the user interface for a form.
     */
    public void setModified(boolean modified) {
        setModified(this, modified);
    }

    /**
     * Walks through the user interface for a form setting the
     * same &quot;modified&quot; state.
     */
    private static void setModified(Container parent, boolean modified)
    {
        final int nComponents = parent.getComponentCount();
        for (int i = 0; i < nComponents; i++) {
            final Component child = parent.getComponent(i);
            // Same walk as isModified: a Modifiable child sets its own subtree, and only other
            // containers are entered.
            if (child instanceof Modifiable) {
                ( (Modifiable)child).setModified(modified);
            } else if (child instanceof Container) {
                setModified( (Container)child, modified);
            }
        }
    }

    /**
     * Adds the component and registers it for change notifications.
     */
    protected void addImpl(Component comp, Object constraints, int index)
    {
        super.addImpl(comp, constraints, index);
        // Every add overload of Container ends here, so each added component is registered exactly
        // once.
        register(comp);
    }

    /**
     * Registers observer to component state and data change events.  Function
     * checks component class types, so normal use for guiPanel derived classes
     * should be adequate.
     */
    protected void register(Component c)
    {
        assert c != this;

        // Order matters: text fields, buttons and combo boxes are Containers too, so they must be
        // matched before the generic Container branch or their internal children would be walked
        // instead. A nested guiPanel is not walked either, since it registers its own children and
        // forwards through its observer.
        if (c instanceof JTextField) {
            ( (JTextField)c).getDocument().addDocumentListener(d_comm);
        } else if (c instanceof AbstractButton) {
            ( (AbstractButton)c).addActionListener(d_comm);
        } else if (c instanceof JComboBox) {
            ( (JComboBox)c).addActionListener(d_comm);
        } else if (c instanceof guiPanel) {
            ( (guiPanel)c).addObserver(d_comm);
        } else if (c instanceof Container) {
            ((Container)c).addContainerListener(this);
            Component[] children = ((Container)c).getComponents();
            for (int i = 0; i < children.length; i++) {
                register(children[i]);
            }
        }
    }

    /**
     * Unregisters observer to component state and data change events.  Function
     * checks component class types, so normal use for guiPanel derived classes
     * should be adequate.
     */
    protected void unregister(Component c)
    {
        assert c != this;

        // Mirrors register branch for branch, so each removal undoes the listener that was added.
        if (c instanceof JTextField) {
            ( (JTextField)c).getDocument().removeDocumentListener(d_comm);
        } else if (c instanceof AbstractButton) {
            ( (AbstractButton)c).removeActionListener(d_comm);
        } else if (c instanceof JComboBox) {
            ( (JComboBox)c).removeActionListener(d_comm);
        } else if (c instanceof guiPanel) {
            ( (guiPanel)c).removeObserver(d_comm);
        } else if (c instanceof Container) {
            ((Container)c).removeContainerListener(this);
            Component[] children = ((Container)c).getComponents();
            for (int i = 0; i < children.length; i++) {
                unregister(children[i]);
            }
        }
    }

    /**
     * Registers for observer notifications about the form from
     * a guiPanel-derived instance.
     */
    public void addObserver(Observer o) {
        d_comm.addObserver(o);
    }

    /** Unregisters an observer. */
    public void removeObserver(Observer o) {
        d_comm.deleteObserver(o);
    }

    /**
     * Enables or disables this panel and its subcomponents.
     * Derived classes may override this function to state the exact
     * behaviour of their panel with regard to disabled controls.
     *
     * @param enabled true to enable this panel
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only direct children are set; a nested guiPanel passes the state down through this same
        // override, while plain containers do not.
        setEnabledAll(enabled, null);
    }

    /**
     * Forces setEnabled() state for all child components (ignoring the current
     * inherited enabled state) except a specific component (useful for a 'cancel'
     * or 'do later' button).
     *
     * @param enabled true to enable child components.
     * @param exclude Component to exclude from forced redrawing (a panel may choose
     *                to exclude a 'cancel' or 'do later' button from the redraw).
     */
    public void setEnabledAll(boolean enabled, Component exclude)
    {
        int nComponents = getComponentCount();
        for (int i = 0; i < nComponents; i++) {
            Component c = getComponent(i);
            // A null exclude skips nothing, since no child is null.
            if (c != exclude) {
                c.setEnabled(enabled);
            }
        }
    }

    //// ContainerListener interface ////

    /** {@inheritDoc} */
    public void componentAdded(ContainerEvent e)
    {
        // Keeps components added later to a plain nested container wired to d_comm.
        register(e.getChild());
    }

    /** {@inheritDoc} */
    public void componentRemoved(ContainerEvent e)
    {
        unregister(e.getChild());
    }
}
