// Stand-in for Thunderhead's shared library class thunderheadeng.gui.colorscheme.ColorScheme:
// a named set of colours.
package thunderheadeng.gui.colorscheme;

public class ColorScheme {
	private final String d_name;

	public ColorScheme(String name) {
		d_name = name;
	}

	public String getName() {
		return d_name;
	}
}
