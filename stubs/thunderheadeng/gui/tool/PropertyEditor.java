// Stand-in for Thunderhead's shared library interface thunderheadeng.gui.tool.PropertyEditor:
// a tool whose settings the user can edit.
package thunderheadeng.gui.tool;

public interface PropertyEditor {
	void editProperties();
}
