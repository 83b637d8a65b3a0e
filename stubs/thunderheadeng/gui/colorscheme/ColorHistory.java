// Stand-in for Thunderhead's shared library class thunderheadeng.gui.colorscheme.ColorHistory:
// the colours last chosen in the shared colour chooser, most recent first.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.LinkedList;

public final class ColorHistory {
	private static final int MAX_COLORS = 16;
	private static final LinkedList<Color> s_colors = new LinkedList<Color>();

	private ColorHistory() {
	}

	public static synchronized void add(Color color) {
		s_colors.remove(color);
		s_colors.addFirst(color);
		while (s_colors.size() > MAX_COLORS)
			s_colors.removeLast();
	}
}
