// Stand-in for Thunderhead's shared library class thunderheadeng.util.ColorPool:
// shares one Color instance among equal colours.
package thunderheadeng.util;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public final class ColorPool {
	private static final Map<Color, Color> s_pool = new HashMap<Color, Color>();

	private ColorPool() {
	}

	/** The pooled colour equal to the given one. */
	public static synchronized Color get(Color color) {
		Color pooled = s_pool.get(color);
		if (pooled == null) {
			s_pool.put(color, color);
			pooled = color;
		}
		return pooled;
	}
}
