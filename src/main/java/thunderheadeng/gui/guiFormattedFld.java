/*
 * A formatted text field for values of type T that layers parse validation, a red error border,
 * select-all on keyboard focus and a right-click edit menu over JFormattedTextField. Any formatter
 * factory set on the field that is not already a FormatterFactory is wrapped in one, so the
 * commit-on-valid-edit flag reaches each DefaultFormatter it hands out. Formatter parses text and
 * throws ParseException for a disallowed null or a value its filter rejects. Verifier.check runs
 * that same parse, and both the focus verifier and validateData rely on it. A "value" listener
 * sets the modified flag, and an "editValid" listener toggles the error border.
 */
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.InternationalFormatter;

import eltabex.Intl;
import thunderheadeng.util.IObjectFilter;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.theUtil;

public class guiFormattedFld<T> extends JFormattedTextField implements Modifiable, Validateable {
  private static final long serialVersionUID = 5328550564285487691L;

  /**
   * Red line drawn outside the field's existing border; updateValidState recognises it by type and
   * unwraps it through getInsideBorder, so the original border is restored unchanged.
   */
  protected static class InvalidBorder extends CompoundBorder {
    private static final long serialVersionUID = -6494216944048832137L;
    public InvalidBorder(Border insideBorder) {
      super(BorderFactory.createLineBorder(Color.RED), insideBorder);
    }
  }

  /**
   * getFormatter asks the base factory first, then pushes the stored flag into the result. Only
   * DefaultFormatter subclasses, InternationalFormatter among them, receive the flag; other
   * formatters are returned untouched.
   */
  public static class FormatterFactory extends JFormattedTextField.AbstractFormatterFactory {
    private boolean d_commitOnValidEdit;
    private AbstractFormatterFactory d_baseFactory;

    public FormatterFactory(JFormattedTextField.AbstractFormatterFactory baseFact, boolean commitOnValidEdit) {
      d_baseFactory = baseFact;
      d_commitOnValidEdit = commitOnValidEdit;
    }

    @Override
    public AbstractFormatter getFormatter(JFormattedTextField fld) {
      AbstractFormatter fmt = d_baseFactory.getFormatter(fld);
      updateFormatter(fmt);
      return fmt;
    }

    /**
     * The stored flag only affects formatters created later, so the field's current formatter is
     * updated here as well.
     */
    public void setCommitOnValidEdit(JFormattedTextField fld, boolean enabled) {
      d_commitOnValidEdit = enabled;
      updateFormatter(fld.getFormatter());
    }

    public void updateFormatter(AbstractFormatter fmt) {
      if (fmt instanceof DefaultFormatter)
        ((DefaultFormatter) fmt).setCommitsOnValidEdit(d_commitOnValidEdit);
    }
  }

  /**
   * Validity is decided solely by whether check throws ParseException; verify turns that exception
   * into false.
   */
  public static class Verifier<T> extends InputVerifier {
    private boolean d_yieldFocusOnError;

    public Verifier(boolean yieldFocusOnError) {
      d_yieldFocusOnError = yieldFocusOnError;
    }

    public boolean isYieldFocusOnErrorEnabled() { return d_yieldFocusOnError; }
    public void setYieldFocusOnErrorEnabled(boolean state) { d_yieldFocusOnError = state; }

    @SuppressWarnings("unchecked")
    @Override
    public boolean verify(JComponent comp) {
      try {
        check(comp);
        return true;
      } catch (ParseException ex) {
        return false;
      }
    }

    /**
     * When yield-on-error is enabled, focus may leave even with invalid text; otherwise the base
     * InputVerifier decision applies. The field installs this verifier with the flag set to true.
     */
    @Override
    public boolean shouldYieldFocus(JComponent comp) {
      return (isYieldFocusOnErrorEnabled() || super.shouldYieldFocus(comp));
    }

    /**
     * The component must be a guiFormattedFld: the assert only fires with assertions enabled, and
     * otherwise the cast fails. With no formatter the check passes, and the parsed value is
     * discarded, since only the exception matters.
     */
    public void check(JComponent comp) throws ParseException {
      assert (comp instanceof guiFormattedFld);
      guiFormattedFld<?> fld = (guiFormattedFld<?>) comp;
      AbstractFormatter fmt = fld.getFormatter();
      if (fmt != null)
        fmt.stringToValue(fld.getText());
    }
  }

  public static class Formatter<T> extends InternationalFormatter implements IObserver {
    private static final long serialVersionUID = 6485261405788018218L;
    private IObjectFilter<T> d_filter;
    private boolean d_nullAllowed;

    public Formatter(Format format) {
      this(format, null, false);
    }

    public Formatter(Format format, IObjectFilter<T> filter) {
      this(format, filter, false);
    }

    public Formatter(Format format, boolean nullAllowed) {
      this(format, null, nullAllowed);
    }

    /**
     * A format that is an IObservable gets this formatter registered as its observer, so changes
     * to the format call update.
     */
    public Formatter(Format format, IObjectFilter<T> filter, boolean nullAllowed) {
      super(format);
      if (format instanceof IObservable)
        ((IObservable) format).addObserver(this, true);
      d_filter = filter;
      d_nullAllowed = nullAllowed;
    }

    // update() is invoked by the format if the format is an observable.
    public void update(IObservable obs, Object obj) {
      // Uninstalling and reinstalling makes the field re-render its text through the changed
      // format. It is skipped while the field owns focus, so text the user is typing is not
      // replaced.
      JFormattedTextField fmtFld = getFormattedTextField();
      if (fmtFld != null && !fmtFld.isFocusOwner()) {
        uninstall();
        install(fmtFld);
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object stringToValue(String str) throws ParseException {
      // The base parse runs first; a null result is then rejected unless nulls are allowed. A
      // non-null result goes to the filter, and the filter's toString becomes the error message.
      Object value = super.stringToValue(str);
      if (value == null && !isNullAllowed())
        throw new ParseException(Intl.intl("Empty values are not allowed."), 0);
      if (d_filter != null  && d_filter.shouldFilter((T) value))
        throw new ParseException(d_filter.toString(), 0);

      return value;
    }

    public IObjectFilter<T> getFilter() {
      return d_filter;
    }

    public void setFilter(IObjectFilter<T> filter) {
      d_filter = filter;
    }

    public boolean isNullAllowed() {
      return d_nullAllowed;
    }

    public void setNullAllowed(boolean nullAllowed) {
      d_nullAllowed = nullAllowed;
    }
  }

  /**
   * One-shot flag: true means the next permanent focus gain selects all text. A mouse press clears
   * it and a permanent focus loss sets it again.
   */
  private boolean d_selectAll;
  /**
   * Set by the "value" listener when a value event carries an old and new value that theUtil.equal
   * does not match; cleared only through setModified.
   */
  private boolean d_modified;
  private PropertyChangeListener d_highlightOnErrorListener;
  /**
   * Both the action map and the menu are created together on the first popup.
   */
  private Map<Object, Action> d_rightClickMenuActions;
  private JPopupMenu d_rightClickMenu;

  private boolean d_selectAllOnFocusEnabled;

  // Construct a guiFormattedFld with the given value format.
  public guiFormattedFld(Format valueFormat) {
    this(valueFormat, null);
  }

  public guiFormattedFld(Format valueFormat, T value) {
    this(new Formatter<T>(valueFormat), value);
  }

  public guiFormattedFld(Formatter<T> formatter) {
    this(formatter, null);
  }

  public guiFormattedFld(Formatter<T> formatter, T value) {
    this(new DefaultFormatterFactory(formatter), value);
  }

  public guiFormattedFld(AbstractFormatterFactory fmtFactory, T value) {
    super(new FormatterFactory(fmtFactory, false));
    init(value);
  }

  private void init(T value) {
    d_selectAll = true;     // Select-all on first focus from form.
    d_selectAllOnFocusEnabled = true;
    d_highlightOnErrorListener = null;
    // Keeps the height the UI computes but fixes the preferred width at 90 pixels.
    Dimension dims = getPreferredSize();
    setPreferredSize(new Dimension(90, dims.height));
    setHorizontalAlignment(SwingConstants.LEFT);
    setInputVerifier(new Verifier<T>(true));

    // Add a listener to monitor right-click events and initialize the context menu.
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        d_selectAll = false; // No select-all when focus comes from a mouse press.
        maybeShowPopup(event);
      }
      @Override
      public void mouseReleased(MouseEvent event) {
        maybeShowPopup(event);
      }
      // The trigger is checked on both press and release because platforms differ on which mouse
      // event counts as the popup trigger. A disabled field shows no menu.
      private void maybeShowPopup(MouseEvent event) {
        Component comp = event.getComponent();
        if (comp.isEnabled() && event.isPopupTrigger()) {
          JPopupMenu popup = getRightClickMenu();
          popup.setLocation(event.getPoint());
          popup.show(comp, event.getX(), event.getY());
        }
      }
    });

    // Listen for edits.
    addPropertyChangeListener("value", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        if (!theUtil.equal(evt.getOldValue(), evt.getNewValue()))
          d_modified = true;
      }
    });

    // Installs the "editValid" listener and immediately sets the border for the current state.
    setHighlightOnError(true);
    // With COMMIT, losing focus commits text that parses; text that does not parse stays as typed
    // and the value is unchanged.
    setFocusLostBehavior(JFormattedTextField.COMMIT);
    // setValue fires a "value" event that can set d_modified, so setModified(false) must come
    // after it for a new field to report unmodified.
    setValue(value);

    setModified(false);
  }

  /**
   * Idempotent: the listener field is the on/off state, so repeated enabling never adds a second
   * listener. The final updateValidState syncs the border either way.
   */
  public void setHighlightOnError(boolean enabled) {
    if (enabled && d_highlightOnErrorListener == null) {
      d_highlightOnErrorListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
          updateValidState();
        }
      };
      addPropertyChangeListener("editValid", d_highlightOnErrorListener);
    }
    else if (!enabled && d_highlightOnErrorListener != null) {
      removePropertyChangeListener("editValid", d_highlightOnErrorListener);
      d_highlightOnErrorListener = null;
    }
    updateValidState();
  }

  public boolean getHightlightOnError() {
    return d_highlightOnErrorListener != null;
  }

  @Override
  protected void processFocusEvent(FocusEvent fe) {
    super.processFocusEvent(fe);
    if (fe.isTemporary())
      return;
    if (fe.getID() == FocusEvent.FOCUS_LOST)
      d_selectAll = true; // Re-allow select-all on focus transfer.
    else if (d_selectAllOnFocusEnabled && d_selectAll)
      selectAll();
  }

  /**
   * The instanceof checks keep exactly zero or one InvalidBorder layer: an invalid field already
   * wrapped is left alone rather than getting a second red border.
   */
  protected void updateValidState() {
    if (!getHightlightOnError() || isEditValid()) {
      // No error handling - ensure no invalid indicators in border.
      Border brd = getBorder();
      if (brd instanceof InvalidBorder)
        setBorder(((InvalidBorder) brd).getInsideBorder());
    } else {
      // Error handling - ensure invalid indicator added to border.
      Border brd = getBorder();
      if (!(brd instanceof InvalidBorder))
        setBorder(new InvalidBorder(brd));
    }
  }

  public void setSelectAllOnFocus(boolean state) {
    d_selectAllOnFocusEnabled = state;
  }

  public boolean getSelectAllOnFocus() {
    return d_selectAllOnFocusEnabled;
  }

  /**
   * Delegates to the Verifier installed in init; setInputVerifier ignores anything that is not a
   * Verifier.
   */
  public void setYieldFocusOnError(boolean yieldFocusOnError) {
    getInputVerifier().setYieldFocusOnErrorEnabled(yieldFocusOnError);
  }

  public boolean getYieldFocusOnError() {
    return getInputVerifier().isYieldFocusOnErrorEnabled();
  }

  /**
   * The null check covers a field that has no formatter factory yet.
   */
  public void setCommitOnValidEdit(boolean commitOnValidEdit) {
    FormatterFactory fmt = this.getFormatterFactory();
    if (fmt != null)
      fmt.setCommitOnValidEdit(this, commitOnValidEdit);
  }

  public boolean getCommitOnValidEdit() {
    // Reads the private flag directly, which the enclosing class may do with its nested class.
    return this.getFormatterFactory().d_commitOnValidEdit;
  }

  public void addValueChangeListener(PropertyChangeListener listener) {
    addPropertyChangeListener("value", listener);
  }

  private static final String CUT = "cut-to-clipboard";
  private static final String COPY = "copy-to-clipboard";
  private static final String PASTE = "paste-from-clipboard";
  private static final String DELETE_SELECTION = "delete-selection";
  private static final String SELECT_ALL = "select-all";

  /**
   * The menu is built once; each call then recomputes the enabled states from the current
   * selection and editability. Select All example: with text "abc" and "ab" selected, 2 < 3
   * enables it; with all three characters selected or with empty text it is disabled.
   */
  private JPopupMenu getRightClickMenu() {
    if (d_rightClickMenu == null) {
      d_rightClickMenu = new JPopupMenu();
      d_rightClickMenuActions = new HashMap<Object, Action>();

      Action cutAction = new DefaultEditorKit.CutAction();
      cutAction.putValue(Action.NAME, Intl.intl("Cut"));

      Action copyAction = new DefaultEditorKit.CopyAction();
      copyAction.putValue(Action.NAME, Intl.intl("Copy"));

      Action pasteAction = new DefaultEditorKit.PasteAction();
      pasteAction.putValue(Action.NAME, Intl.intl("Paste"));

      AbstractAction deleteAction = new AbstractAction(Intl.intl("Delete")) {
        private static final long serialVersionUID = -1145220452963451362L;
        @Override
        public void actionPerformed(ActionEvent evt) {
          // Replacing the selection with an empty string removes the selected text without
          // touching the clipboard.
          replaceSelection("");
        }
      };

      AbstractAction selectAllAction = new AbstractAction(Intl.intl("Select All")) {
        private static final long serialVersionUID = 7156361685066902730L;
        @Override
        public void actionPerformed(ActionEvent evt) {
          selectAll();
        }
      };

      // The keys reuse the DefaultEditorKit action names; the map exists so the refresh below can
      // reach each action.
      d_rightClickMenuActions.put(CUT, cutAction);
      d_rightClickMenuActions.put(COPY, copyAction);
      d_rightClickMenuActions.put(PASTE, pasteAction);
      d_rightClickMenuActions.put(DELETE_SELECTION, deleteAction);
      d_rightClickMenuActions.put(SELECT_ALL, selectAllAction);

      d_rightClickMenu.add(cutAction);
      d_rightClickMenu.add(copyAction);
      d_rightClickMenu.add(pasteAction);
      d_rightClickMenu.add(deleteAction);
      d_rightClickMenu.addSeparator();
      d_rightClickMenu.add(selectAllAction);
    }

    String selText = getSelectedText();
    boolean validEdit = isEnabled() && isEditable();
    d_rightClickMenuActions.get(CUT).setEnabled(selText != null && validEdit);
    d_rightClickMenuActions.get(COPY).setEnabled(selText != null);
    d_rightClickMenuActions.get(PASTE).setEnabled(validEdit);
    d_rightClickMenuActions.get(DELETE_SELECTION).setEnabled(selText != null && validEdit);
    d_rightClickMenuActions.get(SELECT_ALL).setEnabled(!getText().isEmpty() && (selText == null || selText.length() < getText().length()));
    return d_rightClickMenu;
  }

  @SuppressWarnings("unchecked")
  @Override
  public T getValue() {
    // Unchecked: the value is whatever the installed formatter produced, assumed to be a T.
    return (T) super.getValue();
  }

  @Override
  public boolean isModified() {
    return d_modified;
  }

  @Override
  public void setModified(boolean state) {
    d_modified = state;
  }

  @Override
  public boolean validateData(boolean showMessageBox, boolean commitValues) {
    if (!shouldValidate())
      return true;

    try {
      getInputVerifier().check(this);
      if (commitValues)
        commitEdit();
      return true;
    } catch (ParseException ex) {
      if (showMessageBox)
        showMessageBox(ex.getLocalizedMessage(), true);
      if (commitValues)
        requestFocusHack();
      return false;
    }
  }

  protected boolean shouldValidate() {
    return isEnabled();
  }

  protected void showMessageBox(String message) {
    showMessageBox(message, false);
  }

  /**
   * The modal dialog takes focus from the field, so the focus-lost behaviour is set to PERSIST and
   * all focus listeners are detached while it is open; otherwise that focus loss could commit or
   * revert the text. showMessageDialog blocks until the dialog closes, so both are restored
   * afterwards.
   */
  protected void showMessageBox(String message, boolean suspendRevertFocusListener) {
    int focusLostBehavior = getFocusLostBehavior();

    FocusListener[] focusListeners = null;
    if (suspendRevertFocusListener) {
      setFocusLostBehavior(JFormattedTextField.PERSIST);
      focusListeners = getFocusListeners();
      for (FocusListener listener : focusListeners)
          removeFocusListener(listener);
    }

    JOptionPane.showMessageDialog((Window) SwingUtilities.getAncestorOfClass(Window.class, this),
          message, Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);

    if (suspendRevertFocusListener) {
      for (FocusListener listener : focusListeners)
        addFocusListener(listener);
      setFocusLostBehavior(focusLostBehavior);
    }
  }

  /**
   * invokeLater defers the request until the current event, including any pending focus transfer,
   * has been processed, so the field takes focus back afterwards.
   */
  protected void requestFocusHack() {
    // Request focus later, after the current event has been processed.
    SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          requestFocus();
        }
    });
  }

  @Override
  public final void setInputVerifier(InputVerifier verifier) {
    if (!(verifier instanceof guiFormattedFld.Verifier))
      return;
    setInputVerifier((guiFormattedFld.Verifier<T>) verifier);
  }

  public void setInputVerifier(Verifier<T> verifier) {
    super.setInputVerifier(verifier);
  }

  @SuppressWarnings("unchecked")
  @Override
  public Verifier<T> getInputVerifier() {
    return (Verifier<T>) super.getInputVerifier();
  }

  @Override
  public AbstractFormatter getFormatter() {
    return super.getFormatter();
  }

  @Override
  public void setFormatterFactory(AbstractFormatterFactory factory) {
    // Force use of our own factory wrapper.
    if (!(factory instanceof guiFormattedFld.FormatterFactory)) {
      FormatterFactory fmtFact = getFormatterFactory();
      boolean commitOnValidEdit = fmtFact != null ? fmtFact.d_commitOnValidEdit : false;
      factory = new FormatterFactory(factory, commitOnValidEdit);
    }
    super.setFormatterFactory(factory);
  }

  @Override
  public FormatterFactory getFormatterFactory() {
    return (FormatterFactory) super.getFormatterFactory();
  }
}
