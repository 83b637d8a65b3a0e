// Stand-in for Thunderhead's shared library class thunderheadeng.gui.SplashScreen:
// the window shown while the program starts.
package thunderheadeng.gui;

import javax.swing.JWindow;

public class SplashScreen extends JWindow {
	private static final long serialVersionUID = 1L;

	public void hideSplash() {
		setVisible(false);
		dispose();
	}
}
