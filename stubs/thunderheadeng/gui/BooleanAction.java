// Stand-in for Thunderhead's shared library class thunderheadeng.gui.BooleanAction:
// an action with a selected state, shared by the toggle buttons and menu items
// made from it.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

public class BooleanAction extends guiAction implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;

	public BooleanAction(String name, boolean selected, Icon icon) {
		super(name, icon);
		putValue(SELECTED_KEY, selected);
		addPropertyChangeListener(e -> {
			if (SELECTED_KEY.equals(e.getPropertyName()))
				stateChanged();
		});
	}

	public BooleanAction(String name, boolean selected) {
		this(name, selected, null);
	}

	/** Called after the selected state changed; subclasses act on it. */
	protected void stateChanged() {
	}

	public boolean isSelected() {
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	public void setSelected(boolean selected) {
		putValue(SELECTED_KEY, selected);
	}

	/** A button made from this action was pressed: its state is taken. */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof javax.swing.AbstractButton)
			setSelected(((javax.swing.AbstractButton) e.getSource()).isSelected());
		else
			setSelected(!isSelected());
	}

	/** A button made from this action was enabled or disabled: so is the action. */
	public void propertyChange(PropertyChangeEvent evt) {
		if ("enabled".equals(evt.getPropertyName()))
			setEnabled(Boolean.TRUE.equals(evt.getNewValue()));
	}
}
