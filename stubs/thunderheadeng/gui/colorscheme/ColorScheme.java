// Stand-in for Thunderhead's shared library class thunderheadeng.gui.colorscheme.ColorScheme:
// a named set of colours, each known by a property key with a default colour.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import thunderheadeng.util.IPropertySet;

public class ColorScheme {
	private final String d_name;
	private final Map<String, Color> d_colors = new LinkedHashMap<String, Color>();

	public ColorScheme(String name) {
		d_name = name;
	}

	public String getName() {
		return d_name;
	}

	/** The scheme's colour for the key, else the key's default. */
	public Color getColor(IPropertySet.Prop<Color> key) {
		Color c = d_colors.get(key.getName());
		return c == null ? key.getDefault() : c;
	}

	public void setColor(IPropertySet.Prop<Color> key, Color color) {
		d_colors.put(key.getName(), color);
	}

	/** The colours set, by key name. */
	Map<String, Color> getColors() {
		return d_colors;
	}
}
