// Stand-in for Thunderhead's shared library interface thunderheadeng.gui.DlgListener:
// told which button of a guiDialog was pressed.
package thunderheadeng.gui;

public interface DlgListener {
	void okPressed();

	void applyPressed();

	void resetPressed();

	void cancelPressed();

	void closePressed();

	void helpPressed();
}
