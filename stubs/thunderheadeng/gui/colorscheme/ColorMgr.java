// Stand-in for Thunderhead's shared library class thunderheadeng.gui.colorscheme.ColorMgr:
// the colour schemes the user can choose from, the one in use, and their
// listeners; schemes are kept in properties ("colorscheme.<scheme>.<key>" =
// RGBA in hexadecimal, "colorscheme.current" = the scheme in use).
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ColorMgr {
	private static final String PREFIX = "colorscheme.";
	private static final String CURRENT = PREFIX + "current";

	private final Map<String, ColorScheme> d_schemes = new LinkedHashMap<String, ColorScheme>();
	private final List<ColorChangedListener> d_listeners = new ArrayList<ColorChangedListener>();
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
		if (scheme == d_current)
			return;
		d_current = scheme;
		ColorChangedEvent evt = new ColorChangedEvent(this, scheme);
		for (ColorChangedListener l : new ArrayList<ColorChangedListener>(d_listeners))
			l.colorChanged(evt);
	}

	/** Makes the scheme of that name the one in use; an unknown name changes nothing. */
	public void setCurrentColorScheme(String name) {
		ColorScheme scheme = d_schemes.get(name);
		if (scheme != null)
			setCurrentColorScheme(scheme);
	}

	public void addColorChangedListener(ColorChangedListener l) {
		d_listeners.add(l);
	}

	/** Reads the schemes' colours and the scheme in use from the properties. */
	public void load(Properties properties) {
		for (String key : properties.stringPropertyNames()) {
			if (!key.startsWith(PREFIX) || key.equals(CURRENT))
				continue;
			String rest = key.substring(PREFIX.length());
			int dot = rest.indexOf('.');
			if (dot < 0)
				continue;
			ColorScheme scheme = d_schemes.get(rest.substring(0, dot));
			if (scheme == null) {
				scheme = new ColorScheme(rest.substring(0, dot));
				addScheme(scheme);
			}
			try {
				scheme.getColors().put(rest.substring(dot + 1),
						new Color((int) Long.parseLong(properties.getProperty(key), 16), true));
			} catch (NumberFormatException e) {
				// a colour that can't be read keeps its default
			}
		}
		String current = properties.getProperty(CURRENT);
		if (current != null)
			setCurrentColorScheme(current);
	}

	/** Writes the schemes' colours and the scheme in use to the properties. */
	public void store(Properties properties) {
		for (ColorScheme scheme : d_schemes.values())
			for (Map.Entry<String, Color> e : scheme.getColors().entrySet())
				properties.setProperty(PREFIX + scheme.getName() + "." + e.getKey(),
						Integer.toHexString(e.getValue().getRGB()));
		if (d_current != null)
			properties.setProperty(CURRENT, d_current.getName());
	}
}
