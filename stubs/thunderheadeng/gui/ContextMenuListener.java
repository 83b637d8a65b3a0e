// Stand-in for Thunderhead's shared library class thunderheadeng.gui.ContextMenuListener:
// shows a table's row commands in a pop-up menu on right click.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

import thunderheadeng.gui.table.guiTable;

public class ContextMenuListener extends MouseAdapter {
	private final guiTable d_table;

	public ContextMenuListener(guiTable table) {
		d_table = table;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		maybeShowPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		maybeShowPopup(e);
	}

	private void maybeShowPopup(MouseEvent e) {
		if (!e.isPopupTrigger() || !d_table.isEnabled())
			return;
		JPopupMenu menu = new JPopupMenu();
		for (final Command cmd : new Command[] { d_table.getInsertRowCommand(), d_table.getRemoveRowCommand(),
				d_table.getCutCommand(), d_table.getCopyCommand(), d_table.getPasteCommand() }) {
			menu.add(new AbstractAction(cmd.name()) {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent evt) {
					cmd.execute();
				}
			});
		}
		menu.show(e.getComponent(), e.getX(), e.getY());
	}
}
