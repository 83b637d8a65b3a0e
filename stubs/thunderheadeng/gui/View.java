// Stand-in for Thunderhead's shared library interface thunderheadeng.gui.View:
// a view of the application's document, shown in a frame.
package thunderheadeng.gui;

public interface View {
	/**
	 * Asks the view to close.
	 *
	 * @return false if the view refuses to close
	 */
	boolean close();
}
