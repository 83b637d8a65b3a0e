// Stand-in for Thunderhead's shared library class thunderheadeng.util.TeciProps:
// a set of named settings kept in a properties file.
package thunderheadeng.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class TeciProps {
	private final Properties d_props = new Properties();
	private final File d_file;

	/**
	 * Settings kept in the given file; what the file holds is read now.
	 */
	public TeciProps(File file) {
		d_file = file;
		if (file != null && file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				d_props.load(in);
			} catch (IOException e) {
				System.err.println("Could not read settings from " + file + ": " + e.getMessage());
			}
		}
	}

	public String get(String key) {
		return d_props.getProperty(key);
	}

	public String get(String key, String def) {
		return d_props.getProperty(key, def);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean def) {
		String value = d_props.getProperty(key);
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}

	public void set(String key, String value) {
		if (value == null)
			d_props.remove(key);
		else
			d_props.setProperty(key, value);
	}

	public void set(String key, boolean value) {
		set(key, Boolean.toString(value));
	}

	/**
	 * Writes the settings to their file.
	 */
	public void save() throws IOException {
		if (d_file == null)
			return;
		File dir = d_file.getAbsoluteFile().getParentFile();
		if (dir != null)
			dir.mkdirs();
		try (OutputStream out = new FileOutputStream(d_file)) {
			d_props.store(out, null);
		}
	}
}
