// Stand-in for Thunderhead's shared library class thunderheadeng.gui.AbstractCommand:
// a Command with a name and an icon loaded from the class path.
package thunderheadeng.gui;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public abstract class AbstractCommand implements Command {
	private final String d_name;
	private final Icon d_icon;

	/**
	 * @param name the name shown for the command
	 * @param iconPath the icon's resource path, absolute or relative to this
	 *            package; empty for none
	 */
	public AbstractCommand(String name, String iconPath) {
		d_name = name;
		URL url = (iconPath == null || iconPath.isEmpty()) ? null : AbstractCommand.class.getResource(iconPath);
		d_icon = url == null ? null : new ImageIcon(url);
	}

	public String name() {
		return d_name;
	}

	public Icon icon() {
		return d_icon;
	}

	public String helpText() {
		return null;
	}

	public boolean isEnabled() {
		return true;
	}

	public boolean isSelected() {
		return false;
	}

	public void updateStatus() {
	}

	public boolean breakCommandChain() {
		return false;
	}
}
