// Stand-in for Thunderhead's shared library interface thunderheadeng.gui.guiStatusMessageListener:
// told when a status message changes.
package thunderheadeng.gui;

public interface guiStatusMessageListener {
	void statusMessageChanged(String oldMsg, String newMsg);
}
