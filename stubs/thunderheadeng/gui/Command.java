// Stand-in for Thunderhead's shared library interface thunderheadeng.gui.Command:
// an operation a button or check box runs, with its name, icon and state.
package thunderheadeng.gui;

import javax.swing.Icon;

public interface Command {
	String name();

	Icon icon();

	String helpText();

	boolean isEnabled();

	boolean isSelected();

	/** Updates the enabled and selected state from what the command acts on. */
	void updateStatus();

	void execute();

	/** Whether the commands that follow this one should not run. */
	boolean breakCommandChain();
}
