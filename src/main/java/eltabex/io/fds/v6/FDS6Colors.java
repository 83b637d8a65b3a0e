package eltabex.io.fds.v6;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The colour names FDS 6 reads (COLOR='...') and their RGB values: the resource colors.txt
 * beside this class.
 */
public final class FDS6Colors {
	private static final String RESOURCE = "colors.txt";

	/** Colours by name (upper case). */
	private static final Map<String, Color> s_byName = new LinkedHashMap<String, Color>();
	/** Names by RGB value (the first name listed for a value). */
	private static final Map<Integer, String> s_byRGB = new HashMap<Integer, String>();

	static {
		try (InputStream in = FDS6Colors.class.getResourceAsStream(RESOURCE)) {
			if (in == null) {
				throw new IOException("Resource not found: " + RESOURCE);
			}
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = r.readLine()) != null) {
				String s = line.trim();
				if (s.isEmpty() || s.startsWith("#")) {
					continue;
				}
				String[] parts = s.split("\\s+");
				int n = parts.length;
				StringBuilder name = new StringBuilder();
				for (int i = 0; i < n - 3; i++) {
					if (i > 0) {
						name.append(' ');
					}
					name.append(parts[i]);
				}
				Color c = new Color(Integer.parseInt(parts[n - 3]), Integer.parseInt(parts[n - 2]),
						Integer.parseInt(parts[n - 1]));
				s_byName.put(name.toString(), c);
				s_byRGB.putIfAbsent(c.getRGB() & 0xffffff, name.toString());
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the FDS colour table " + RESOURCE, e);
		}
	}

	private FDS6Colors() {
	}

	/** The colour of the FDS name (any case), or null when FDS has no colour of that name. */
	public static Color getColor(String name) {
		return name == null ? null : s_byName.get(name.trim().toUpperCase().replaceAll("\\s+", " "));
	}

	/** The FDS name of the colour's RGB value (its alpha is ignored), or null when it has none. */
	public static String getName(Color color) {
		return color == null ? null : s_byRGB.get(color.getRGB() & 0xffffff);
	}
}
