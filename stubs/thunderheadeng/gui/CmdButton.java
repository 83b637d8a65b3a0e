// Stand-in for Thunderhead's shared library class thunderheadeng.gui.CmdButton:
// a button that runs a Command.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class CmdButton extends JButton {
	private static final long serialVersionUID = 1L;
	private final Command d_command;

	public CmdButton(Command command) {
		super(command.name(), command.icon());
		d_command = command;
		setToolTipText(command.helpText());
		setEnabled(command.isEnabled());
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				d_command.execute();
				updateEnabled();
			}
		});
	}

	public Command getCommand() {
		return d_command;
	}

	/** Enables the button as its command is enabled. */
	public void updateEnabled() {
		d_command.updateStatus();
		setEnabled(d_command.isEnabled());
	}
}
