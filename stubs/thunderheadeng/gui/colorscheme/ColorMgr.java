// Stand-in for Thunderhead's shared library class thunderheadeng.gui.colorscheme.ColorMgr:
// the colour schemes the user can choose from, and the one in use.
package thunderheadeng.gui.colorscheme;

import java.util.LinkedHashMap;
import java.util.Map;

public class ColorMgr {
	private final Map<String, ColorScheme> d_schemes = new LinkedHashMap<String, ColorScheme>();
	private ColorScheme d_current;

	public void addScheme(ColorScheme scheme) {
		d_schemes.put(scheme.getName(), scheme);
		if (d_current == null)
			d_current = scheme;
	}

	public void removeScheme(String name) {
		d_schemes.remove(name);
	}

	/** The names of the schemes. */
	public String[] getAvailableSchemes() {
		return d_schemes.keySet().toArray(new String[d_schemes.size()]);
	}

	public ColorScheme getCurrentColorScheme() {
		return d_current;
	}

	public void setCurrentColorScheme(ColorScheme scheme) {
		d_current = scheme;
	}

	/** Makes the scheme of that name the one in use; an unknown name changes nothing. */
	public void setCurrentColorScheme(String name) {
		ColorScheme scheme = d_schemes.get(name);
		if (scheme != null)
			d_current = scheme;
	}
}
