package thunderheadeng.gui;

import java.awt.AWTEventMulticaster;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.KeyStroke;

import thunderheadeng.util.IntVR;

/**
 * Simple control to allow an integer value to be chosen between two endpoints.
 * 
 */
public class SpinBox extends guiPanel {
	private static final long serialVersionUID = -8622063534501228292L;

	private class UpAction extends AbstractAction {
		private static final long serialVersionUID = 1635648783010930216L;

		public UpAction() {
			super("", guiUtil.loadTeciIcon("SpinUp.gif"));
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Validating and clamping first makes the step start from the committed, in-range
			// value rather than from half-typed text.
			validateData(true, true);
			// At Integer.MAX_VALUE the sum wraps to Integer.MIN_VALUE, and the range check sees
			// the wrapped value.
			int newVal = SpinBox.this.getValue() + 1;
			// A step past either end is dropped silently; listeners hear only of steps actually
			// taken.
			if (d_intField.getValueRange().checkValue(newVal)) {
				setValue(newVal);
				if (d_actionListener != null)
					d_actionListener.actionPerformed(new ActionEvent(SpinBox.this, ActionEvent.ACTION_PERFORMED, null));
			}
		}
	}

	private class DownAction extends AbstractAction {
		private static final long serialVersionUID = -8198081862268394865L;

		public DownAction() {
			super("", guiUtil.loadTeciIcon("SpinDown.gif"));
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			validateData(true, true);
			int newVal = SpinBox.this.getValue() - 1;
			if (d_intField.getValueRange().checkValue(newVal)) {
				setValue(newVal);
				if (d_actionListener != null)
					d_actionListener.actionPerformed(new ActionEvent(SpinBox.this, ActionEvent.ACTION_PERFORMED, null));
			}
		}
	}

	private guiIntField d_intField;
	private JButton d_upButton;
	private JButton d_downButton;
	private UpAction d_upAction;
	private DownAction d_downAction;
	private ActionListener d_actionListener;


	//
	//  Constructors
	//

	private void init(int val, IntVR vr)
	{
		d_upAction = new UpAction();
		d_downAction = new DownAction();
		d_intField = new guiIntField(val, vr);
		d_upButton = new JButton(d_upAction);
		// The buttons take no focus, so clicking them leaves the caret in the field.
		d_upButton.setFocusable(false);
		d_downButton = new JButton(d_downAction);
		d_downButton.setFocusable(false);
		
		// Bound in the field's own maps, so the arrow keys step only while the field has focus.
		d_intField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
		d_intField.getActionMap().put("up", d_upAction);
		d_intField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
		d_intField.getActionMap().put("down", d_downAction);
		
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		// The field spans both rows, so the up and down buttons stack beside it.
		gbc.gridheight = 2;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		add(d_intField, gbc);

		d_upButton.setMargin(new Insets(0, 0, 0, 0));
		d_downButton.setMargin(new Insets(0, 0, 0, 0));
		gbc.gridx = 1;
		gbc.gridheight = 1;
		// Zero weight sends all extra width to the field.
		gbc.weightx = 0.0;
		gbc.weighty = 1.0;
		add(d_upButton, gbc);
		gbc.gridy = 1;
		add(d_downButton, gbc);
	}

	/**
	 * Create a spin-box control for entering integer values in an arbitrary range.
	 */
	public SpinBox() {
		init(0, IntVR.unbounded());
	}
	/**
	 * Create a spin-box control with the specified initial value and range.
	 * 
	 * @param val initial value
	 * @param lowend lower end of range of acceptable values
	 * @param hiend upper end of range of acceptable values
	 */
	public SpinBox(int val, int lowend, int hiend) {
		init(val, IntVR.between(lowend, hiend, true, true));
	}
	/**
	 * Create a spin-box control with the specified initial value, range and width.
	 * 
	 * @param val initial value
	 * @param lowend lower end of range of acceptable values
	 * @param hiend upper end of range of acceptable values
	 * @param width width of the text field in columns
	 */
	public SpinBox(int val, int lowend, int hiend, int width) {
		this(val, width, IntVR.between(lowend, hiend, true, true));		
	}

	/**
	 * Create a spin-box control with the specified initial value, width and range.
	 * 
	 * @param val initial value
	 * @param width width of the text field in columns
	 * @param vr value range for this spin box
	 */
	public SpinBox(int val, int width, IntVR vr) {
		init(val, vr);
		d_intField.setColumns(width);
	}

	public void setValue(int val) {
		int oldVal = getValue();

		int newVal = val;

		// Setting the value the field already holds leaves the field untouched.
		if (newVal != oldVal) {
			d_intField.setValue(newVal);
		}
	}

	public int getValue() {
		return d_intField.getValue().intValue();
	}

	public void setAutoValidate(boolean b) {
		d_intField.setAutoValidate(b);
	}

	public void setValueRange(IntVR vr) {
		d_intField.setValueRange(vr);
	}

	@Override
	public boolean validateData(boolean doDlg, boolean clamp) {
		if (!d_intField.validateData(doDlg, clamp)) {
			return false;
		}
		if (clamp) {
			int oldValue = getValue();
			// Clamped here as well; the spin box is marked modified only when the value really
			// changed.
			int clampedValue = (Integer) d_intField.getValueRange().clampValue(oldValue);
			if (clampedValue != oldValue) {
				setValue(clampedValue);
				setModified(true);
			}
		}
		return true;
	}

	public void addActionListener(ActionListener listener) {
		d_actionListener = AWTEventMulticaster.add(d_actionListener, listener);		
		// Each call binds a new commit action under the same key, replacing the last. One action
		// is enough, since it fires the multicaster that holds all listeners.
		d_intField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "commit");
		d_intField.getActionMap().put("commit", new AbstractAction() {
			private static final long serialVersionUID = 5143719178586766678L;
			public void actionPerformed(ActionEvent ae) {
				validateData(true, true);
				// Enter notifies only after an edit, then clears the flag, so a second Enter
				// without a change fires nothing.
				if (d_intField.isModified() && d_actionListener != null) {
					d_actionListener.actionPerformed(new ActionEvent(SpinBox.this, ActionEvent.ACTION_PERFORMED, null));
					d_intField.setModified(false);
				}
			}
		});
	}

	public void removeActionListener(ActionListener listener) {
		d_actionListener = AWTEventMulticaster.remove(d_actionListener, listener);
		// cancel enter key override if no more action listeners remain
		if (AWTEventMulticaster.getListeners(d_actionListener, ActionListener.class).length == 0) {
			d_intField.getInputMap().remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
			d_intField.getActionMap().remove("commit");
		}
	}
}
