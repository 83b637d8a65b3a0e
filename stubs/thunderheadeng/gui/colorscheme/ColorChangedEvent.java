// Stand-in for Thunderhead's shared library class thunderheadeng.gui.colorscheme.ColorChangedEvent:
// the colour scheme now in use.
package thunderheadeng.gui.colorscheme;

import java.util.EventObject;

public class ColorChangedEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final ColorScheme d_scheme;

	public ColorChangedEvent(ColorMgr source, ColorScheme scheme) {
		super(source);
		d_scheme = scheme;
	}
}
