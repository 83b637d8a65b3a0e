package thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import thunderheadeng.util.IntVR;
import thunderheadeng.util.ValueRange;
import thunderheadeng.util.theUtil;

/**
 * Combo box that records whether its selection changed and can check the selected item against an
 * integer range.
 */
public class guiComboBox<T> extends JComboBox implements Modifiable, Validateable
{
    private static final long serialVersionUID = 417191893483447922L;
    /**
     * Starts unbounded, so validateData accepts every entry until setRange is called.
     */
    private ValueRange d_range = IntVR.unbounded();
    private boolean d_modified = false;

    // Must Override all constructors to modify components
    public guiComboBox()
    {
        super();
        init(null);
    }

    public guiComboBox(Object... items)
    {
        super(items);
        init(null);
    }

    @SuppressWarnings("unchecked")
    public guiComboBox(Vector items)
    {
        super(items);
        init(null);
    }

    public guiComboBox(Collection<? extends T> items)
    {
        // Copying into a fresh vector lets any collection be passed in, and the model never holds
        // the caller's collection.
        super (new Vector(items));
        init(null);
    }

    public guiComboBox(ComboBoxModel model)
    {
        super(model);
        init(null);
    }

    private void init(ValueRange range)
    {
        setControls();
    }

    /**
     * Returns all items of the model.
     *
     * @return a new vector holding every item in model order
     */
    public Vector<T> getAllItems()
    {
        Vector<T> items = new Vector<T> ( getModel().getSize() );
        for ( int ndx = 0; ndx < getModel().getSize() ; ++ndx )
        {
            items.add((T)this.getItemAt(ndx));
        }
        return items;
    }

    /**
     * Adds the item if it is not yet present and rebuilds the model.
     *
     * @param item the item to add
     */
    public void add(T item)
    {
        // The whole model is replaced, so the selection moves to the first item. An item equal to
        // one already present is not added a second time.
        Vector<T> items = getAllItems();
        if (!items.contains(item))
        {
            items.add(item);
        }
        setItems(items);
    }

    /**
     * Check if the list of items contains a specified member
     *
     * @param item the item to look for
     * @return true if the model holds an equal item
     */
    public boolean contains(T item)
    {
        for ( int i = 0 ; i < getModel().getSize() ; ++i )
        {
            if ( theUtil.equal(item, getModel().getElementAt(i) ))
            {
                return true;
            }
        }
        return false;
    }

    public void setRange(ValueRange range)
    {
        d_range = range;
    }

    @Override protected void fireItemStateChanged(ItemEvent item)
    {
        // Every item event marks the box as modified, whether it comes from the user or from code.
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


    public void setItems(T... items)
    {
        setModel(new DefaultComboBoxModel<T>(items));
    }

    public void setItems(Vector<? extends T> items)
    {
        // The copy keeps the new model from sharing the caller's vector, so later edits to that
        // vector do not reach the combo box.
        setModel(new DefaultComboBoxModel<T>(new Vector<T>(items)));
    }

    public void setItems(Collection<? extends T> items)
    {
        if (items instanceof Vector<?> )
        {
            // A vector still goes through the copying overload above.
            setItems((Vector<T>) items);
        }
        else
        {
            setItems(new Vector<T>(items));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getItemAt(int i)
    {
        return (T)super.getItemAt(i);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getSelectedItem()
    {
        return (T)super.getSelectedItem();
    }

    @SuppressWarnings("unchecked")
    public Collection<T> getSelectedItems()
    {
        // JComboBox returns an empty array when nothing is selected and one element otherwise. The
        // result therefore holds zero or one item.
        Object[] objs = super.getSelectedObjects();
        Collection<T> coll = new ArrayList<T>(objs.length);
        for ( Object obj : objs )
        {
            coll.add((T)obj);
        }
        return coll;
    }

    private void setControls()
    {
        // No-op
    }

    @Override public Dimension getPreferredSize()
    {
        Dimension old = super.getPreferredSize();
        // Height is fixed at 24 pixels whatever the font; only the width comes from the look and
        // feel.
        Dimension newDim = new Dimension(old.width, 24);
        return newDim;
    }

    /**
     * Default implementation of {@link Validateable#validateData(boolean,boolean)} that checks if any {@link ValueRange} is set to this
     * <code>GuiComboBox</code>. If no range is set, all entries are assumed to be valid. If a range is specified, the selected item must
     * parse as an integer that lies within the range.
     * <p>
     * It the data is invalid, this method will pop-up a message box and give focus to this GuiComboBox if <code>doAlert</code> is set
     * to <code>true</code>.
     */
    @Override public boolean validateData(boolean doAlert, boolean doFocus)
    {
        // Only validate when enabled and the range actually bounds the value
        if (isEnabled() && (d_range.checksMax() || d_range.checksMin()) )
        {
            int value = 0;
            try
            {
                // The item's text must be a whole number. "12" passes. "12.5", or a null selection
                // read as "null", lands in the catch.
                value = Integer.parseInt(String.valueOf(getSelectedItem()));
            }
            catch (NumberFormatException ex)
            {
                if ( doAlert )
                {
                    showMessageBox("The entry \"" + String.valueOf(getSelectedItem()) + "\" is invalid.\n" +
                    "Please enter " + d_range.describeRange() + ".");
                    requestFocusHack();
                }
                return false;
            }
            if ( !d_range.checkValue(value) )
            {
                if ( doAlert )
                {
                    showMessageBox("The entry \"" + getSelectedItem().toString() + "\" is invalid.\n" +
                    "Please enter " + d_range.describeRange() + ".");
                    requestFocusHack();
                }
                return false;
            }
            return true;
        }
        return true;
    }

    public boolean validateData()
    {
        return validateData(true, true);
    }

    /**
     * Method to pop-up a message box displaying the specified message.
     *
     * @param message the text to display
     */
    protected void showMessageBox(String message)
    {
        JOptionPane.showMessageDialog(null, message, "Invalid Entry", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Makes sure that the request focus to this component is run in the Event Dispatch Thread.
     */
    protected void requestFocusHack()
    {
        // Queued on the event thread rather than run at once. Callers invoke it only after the
        // message box has returned.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override public void run()
            {
                guiComboBox.this.requestFocus();
            }
        });
    }
}
