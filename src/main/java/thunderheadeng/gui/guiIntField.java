/*
 * An integer text field whose value is kept inside an IntValueRange. setValue and setText enforce
 * the range by throwing. validateData parses the typed text, shows a warning and takes focus back
 * on bad input, and on success stores the value. Through guiField, it can run when focus is lost
 * if auto-validation is on.
 */
package thunderheadeng.gui;

import javax.swing.JTextField;

import thunderheadeng.util.IntValueRange;

public class guiIntField extends guiField
{
    private static final long serialVersionUID = -2018094539797374486L;

    /**
     * The last accepted value; the text may differ from it until validateData runs.
     */
    private int d_value;
    private boolean d_modified;
    private IntValueRange d_range;

    public guiIntField()
    {
        this(0);
    }

    public guiIntField(IntValueRange range)
    {
        // Starts at the range's minimum, passed through clampValue.
        this(range.clampValue(range.getMinValue()).intValue(), range);
    }

    public guiIntField(int value)
    {
        this(value, null);
    }

    public guiIntField(int value, IntValueRange range)
    {
        init();
        if (range == null)
            d_range = IntValueRange.createUncheckedRange();
        else
            d_range = range;

        // The range is set first because setValue checks the value against it.
        setValue(value);
    }

    private void init()
    {
        d_value = 0;
        d_modified = false;
        setHorizontalAlignment(JTextField.LEFT);
    }

    public void setValueRange(IntValueRange range) {
        // The current value is clamped into the new range and rewritten, so the old value is
        // pulled into the new range.
        d_range = range;
        // update value according to new range
        setValue(d_range.clampValue(d_value).intValue());
    }

    public void setValue(int value)
    {
        if ( !d_range.checkValue(value)) {
            throw new IllegalArgumentException(
                "Value out of range in guiIntField.setValue()");
        }
        super.setText(Integer.toString(value));
        d_value = value;
    }

    public void setText(String text)
    {
        // Non-numeric text makes parseInt throw NumberFormatException, and out-of-range numbers
        // make setValue throw.
        setValue(Integer.parseInt(text));
    }

    public Integer getValue()
    {
        return d_value;
    }

    public IntValueRange getValueRange()
    {
        return d_range;
    }

    public boolean validateData(boolean doUpdate, boolean displayErrors) {
        // No validation, if disabled
        if (!shouldValidate()) return true;

        int value;
        try {
            value = Integer.parseInt(getText());
        } catch (NumberFormatException e) {
            if (displayErrors) {
                showMessageBox("The entry \"" + getText() + "\" is invalid.\n"
                    + "Please enter " + d_range.describeRange() + ".");
                requestFocusHack();
            }
            return false;
        }

        if ( !d_range.checkValue(value)) {
            if (displayErrors) {
                showMessageBox("The entry \"" + getText()
                    + "\" is out of range.\n"
                    + "Please enter " + d_range.describeRange() + ".");
                requestFocusHack();
            }
            return false;
        }

        if (doUpdate) {
            // An unchanged value leaves the flag alone. A new value, such as text 12 over a stored
            // 10, rewrites the text and marks the field modified.
            if (value != d_value) {
                setValue(value);
                d_modified = true;
            }
        } else {
            // Without doUpdate, the parsed value is stored silently and the modified flag is left
            // untouched.
            d_value = value;
        }
        return true;
    }

    public boolean validateData() {
        return validateData(true, true);
    }

    /**
     * Returns true if text has been editted and its value is different from
     * the original value.
     */
    public boolean isModified()
    {
        if (d_modified) {
            return true;
        }

        // Check for other possibilities
        try {
            // Also reports modified when the text no longer matches the stored value or is not a
            // number at all.
            if (Integer.parseInt(getText()) != d_value) {
                return true;
            }
        } catch (NumberFormatException e) {
            return true;
        }

        return false;
    }

    public void setModified(boolean modified)
    {
        d_modified = modified;
    }
}
