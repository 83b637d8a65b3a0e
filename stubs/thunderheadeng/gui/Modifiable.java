// Stand-in for Thunderhead's shared library interface thunderheadeng.gui.Modifiable:
// a control that knows whether the user changed it.
package thunderheadeng.gui;

public interface Modifiable {
	boolean isModified();

	void setModified(boolean modified);
}
