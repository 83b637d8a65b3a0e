// Stand-in for Thunderhead's shared library interface thunderheadeng.gui.Validateable:
// a control that checks (and optionally stores) what the user entered.
package thunderheadeng.gui;

public interface Validateable {
	/**
	 * @param showMessage show a message box when the entry is invalid
	 * @param store store the entered value when it is valid
	 * @return whether the entry is valid
	 */
	boolean validateData(boolean showMessage, boolean store);
}
