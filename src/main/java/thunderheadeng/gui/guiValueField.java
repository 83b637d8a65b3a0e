package thunderheadeng.gui;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Semaphore;

import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import eltabex.Intl;
import thunderheadeng.util.Pair;
import thunderheadeng.util.ValueRange;
import thunderheadeng.util.theUtil;

/**
 * A guiField which contains a value. Validations are done to make sure the
 * value lies in some ValueRange.
 */
public abstract class guiValueField<T> extends guiField {
    private static final long serialVersionUID = -1885287366275642444L;

    /** The value that this guiValueField contains. */
    private T d_value;

    /** The ValueRange of acceptable values for this guiValueField */
    private ValueRange<T> d_range;

    /**
     * The value that indicates whether this field has been changed by
     * the user.
     */
    private boolean d_modified;

    private DocumentListener d_modListener;

    /** See javadoc on addSpecialValue(String, Object) for description. */
    private final Map<String, T> d_specialValMap;

    /** Guards setValue against re-entry through setText. */
    private final Semaphore d_writeLock;

    /**
     * Create a new guiValueField with no specified value. Caller should construct
     * and set a text box with init.
     */
    protected guiValueField() {
        super();
        d_specialValMap = new LinkedHashMap<String, T>(1);
        // One permit, taken with tryAcquire, so a re-entrant setValue returns at once instead of
        // blocking.
        d_writeLock = new Semaphore(1);
    }

    /**
     * Create a new guiValueField initialized with value and assignable value
     * range.
     */
    public guiValueField(T value, ValueRange<T> range) {
        super();
        d_specialValMap = new LinkedHashMap<String, T>(1);
        d_writeLock = new Semaphore(1);
        init(value, range);
    }

    /**
     * Add special purpose strings that are all accepted as the specified
     * value.
     */
    public void aliasValue(T value, String... values) {
        for (String v : values)
            addSpecialValue(v, value);
    }

    /**
     * Add a string that the text box should accept as the specified object.
     * Note that numbers can also be treated as special values.
     */
    public T addSpecialValue(String text, T value) {
        return d_specialValMap.put(text, value);
    }

    /**
     * Removes an already-added special value.
     */
    public T removeSpecialValue(String text) {
        return d_specialValMap.remove(text);
    }

    public T getSpecialValue(String text) {
        return d_specialValMap.get(text);
    }

    /*************** Template Pattern Methods to Implement ********************/
    /**
     * @param value - The value being formatted
     * @return the String that should be displayed when value is in this
     *         guiValueField
     */
    protected abstract String format(T value);

    /**
     * @param value - The value being parsed
     * @return the Object to store in this guiValueField as parsed from value
     * @throws ParseException
     */
    public abstract T parse(String value) throws ParseException;

    /** @return a new unchecked ValueRange */
    protected abstract ValueRange<T> getUncheckedRange(T value);

    /******************** End of Template Pattern Methods *********************/

    /**
     * Initialize value.
     */
    protected void init(T value, ValueRange<T> range) {
        // The range is set before setValue because setValue asserts the value lies in range. The
        // document listener is added afterwards, so the initial text does not mark the field
        // modified.
        d_modified = false;
        setHorizontalAlignment(SwingConstants.LEFT);
        d_range = range;
        if (d_range == null) {
            d_range = getUncheckedRange(value);
        }
        setValue(value);
        d_modListener = new ModifyListener();
        getDocument().addDocumentListener(d_modListener);
    }

    /**
     * @return true if decimals should be represented with a locale-dependent
     * separator
     */
    public boolean getConvertDecimalToLocaleSeparator() {
        return true;
    }

    @Override
    public String getText() {
        // Input is trimmed, so whitespace-only text counts as empty. A special-value key with
        // leading or trailing spaces never matches typed text.
        return super.getText().trim();
    }

    /**
     * Set the value that this guiValueField contains.
     */
    public void setValue(T value) {
        // A call made while another setValue is running is silently dropped, leaving the value
        // unchanged.
        if (!d_writeLock.tryAcquire())
            return;
        try {
            boolean found = false;
            String displayText = "";
            // Special values are searched in insertion order and the first match wins. A null
            // value can only be shown this way, for example as "" after setEmptyAllowed(true).
            Iterator<Entry<String, T>> itr = d_specialValMap.entrySet().iterator();
            while (itr.hasNext()) {
                Entry<String, T> e = itr.next();
                if (theUtil.equal(e.getValue(), value)) {
                    found = true;
                    displayText = e.getKey();
                    break;
                }
            }

            if (!found) {
                assert value != null && d_range.checkValue(value) : "Value cannot be null and must lie in range.";
                displayText = format(value);
            }
            try {
                // Swing documents throw IllegalStateException when mutated from inside a document
                // notification. In that case d_value and d_modified stay as they were.
                super.setText(displayText);
            } catch (IllegalStateException e) {
                return;
            }
            // The value and flag change only after the text has been set, keeping them in step
            // with the display. Every successful setValue clears the modified flag.
            d_value = value;
            d_modified = false;
        } finally {
            d_writeLock.release();
        }
    }

    /**
     * Try to update the value in this guiValueField. We lock during writes to
     * break circular dependencies between this.setText and this.setValue(O)
     */
    @Override
    public void setText(String text) {
        // Text that fails to parse is discarded and the field keeps its old value and text.
        Pair<T, Exception> p = getValue(text);
        if (p.v2 == null) {
            setValue(p.v1);
        }
    }

    /**
     * Return the object that this text represents. Could be a mapped
     * text/object pair in d_specialValMap, or the result of the
     * abstract parse(String) method.
     */
    protected Pair<T, Exception> getValue(String text) {
        // containsKey rather than a null check, because "" may map to null.
        if (d_specialValMap.containsKey(text)) {
            T value = d_specialValMap.get(text);
            return new Pair<T, Exception>(value, null);
        }

        try {
            final T value = parse(text);
            return new Pair<T, Exception>(value, null);
        } catch (Exception e) {
            // Every exception from parse is returned, not thrown, including
            // IllegalArgumentException.
            return new Pair<T, Exception>(null, e);
        }
    }

    /**
     * @return the value this guiValueField contains.
     */
    public T getValue() {
        return d_value;
    }

    /**
     * @return the ValueRange of acceptable values for this guiValueField.
     */
    public ValueRange<T> getValueRange() {
        return d_range;
    }

    /**
     * Set the ValueRange of acceptable values for this guiValueField.
     */
    public void setValueRange(ValueRange<T> range) {
        d_range = range;
        if (d_range == null) {
            d_range = getUncheckedRange(d_value);
        }
        // The current value is pulled into the new range and redisplayed, which also clears the
        // modified flag.
        setValue(d_range.clampValue(d_value));
    }

    /**
     * @return a ParseException describing the invalid entry
     */
    protected ParseException getDefaultNumParseException() {
        // %1$s is the trimmed entry and %2$s the range description.
        String errorMessage = String.format(Intl.intl("The entry \"%1$s\" is invalid. \nPlease enter %2$s."), getText(), d_range.describeRange());
        return new ParseException(errorMessage, 0);
    }

    //****************** guiField Methods Inherited ******************//

    /**
     * Perform validation on the value that was entered. On bad input an error
     * message may be displayed and the focus requested.
     * 
     * @return true if data is valid
     */
    public boolean validateData(boolean displayErr, boolean doApply) {
        if (!shouldValidate()) {
            return true;
        }

        Pair<T, Exception> p = getValue(getText());
        Exception ex = p.v2;
        if (ex != null) {
            if (displayErr) {
                showMessageBox(ex.getLocalizedMessage(), true);
                requestFocusHack();
            }
            return false;
        }

        T value = p.v1;
        // A null value, such as "" allowed through setEmptyAllowed, skips the range check.
        if (value != null && !d_range.checkValue(value)) {
            if (displayErr) {
                showMessageBox(String.format(Intl.intl("The entry \"%1$s\" is out of range. \nPlease enter %2$s."), getText(), d_range.describeRange()), true);
                requestFocusHack();
            }
            return false;
        }
        if (doApply) {
            // Nothing is stored unless the user changed the text. setValue clears the flag, so it
            // is set again to let callers still see the edit.
            if (isModified()) {
                setValue(value);
                setModified(true);
            }
        } else { //Validate only
            // Stores the parsed value without touching the text or the modified flag.
            d_value = value;
        }
        return true;
    }

    public boolean isModified() {
        return d_modified;
    }

    public void setModified(boolean mod) {
        d_modified = mod;
    }

    public void setEmptyAllowed(boolean b) {
        if (b) {
            // Since getText trims, blank input then parses to null.
            addSpecialValue("", null);
        } else {
            removeSpecialValue("");
        }
    }

    public boolean getEmptyAllowed() {
        return d_specialValMap.containsKey("");
    }

    public boolean isEmpty() {
        return getText().equals("");
    }

    /**
     * Every document change sets the flag, including setValue's own setText; setValue clears it
     * again afterwards.
     */
    private class ModifyListener implements DocumentListener {

        @Override
        public void changedUpdate(DocumentEvent e) {
            d_modified = true;
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            d_modified = true;
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            d_modified = true;
        }
    }
}
