/*
 * A panel that pairs a check box with a number field in a left-aligned row with a 12-pixel gap.
 * While the box is checked, the field is greyed out and skipped by validation. The panel counts as
 * modified when either child is, and setModified clears or sets both together. Clicking the box
 * reaches updateCheck through CheckBoxListener. Calling setChecked in code fires no action event,
 * so callers must call updateCheck afterwards to keep the field in step.
 */
package thunderheadeng.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class guiCheckBoxDoubleField extends guiPanel implements Modifiable, Validateable
{
    private static final long serialVersionUID = -4049406558113963406L;
    private guiCheckBox d_checkBox;
    private guiDoubleField d_doubleField;

    public guiCheckBoxDoubleField(String checkText, double fieldValue)
    {
        d_checkBox = new guiCheckBox(checkText);
        d_doubleField = new guiDoubleField(fieldValue);

        this.setLayout(new FlowLayout(FlowLayout.LEFT, 12, 0));
        this.add(d_checkBox);
        this.add(d_doubleField);
        d_checkBox.addActionListener(new CheckBoxListener());
    }

    @Override public boolean isModified()
    {
        return d_checkBox.isModified() || d_doubleField.isModified();
    }

    @Override public void setModified(boolean modified)
    {
        d_checkBox.setModified(modified);
        d_doubleField.setModified(modified);
    }

    @Override public boolean validateData(boolean doEnable, boolean showResults)
    {
        // A checked box means the number is not used, so any field content passes, even text that
        // would not parse.
        if ( d_checkBox.isSelected() )
        {
            return true;
        }
        else
        {
            // With the box unchecked, the field's own range and parse checks decide the result.
            return d_doubleField.validateData(doEnable, showResults);
        }
    }

    public void updateCheck()
    {
        // Whenever the state of the GuiCheckBox changes, the field is enabled or greyed out
        d_doubleField.setEnabled( ! d_checkBox.isSelected());
    }

    public boolean isChecked()
    {
        return d_checkBox.isSelected();
    }

    public void setChecked(boolean check)
    {
        d_checkBox.setSelected(check);
    }

    public double getValue()
    {
        return d_doubleField.getValue().doubleValue();
    }

    public void setValue(double value)
    {
        d_doubleField.setValue(value);
    }

    public guiCheckBox getCheckBox()
    {
        return d_checkBox;
    }

    public guiDoubleField getDoubleField()
    {
        return d_doubleField;
    }

    private class CheckBoxListener implements ActionListener
    {
        @Override public void actionPerformed(ActionEvent e)
        {
            updateCheck();
        }
    }
}
