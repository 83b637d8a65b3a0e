// Stand-in for Thunderhead's shared library class thunderheadeng.io.ExampleFileFilter:
// accepts directories and files with one of the given extensions.
package thunderheadeng.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

public class ExampleFileFilter extends FileFilter {
	private final List<String> d_extensions = new ArrayList<String>();
	private String d_description = "";

	public ExampleFileFilter() {
	}

	public void addExtension(String extension) {
		d_extensions.add(extension.toLowerCase(Locale.ROOT));
	}

	public void setDescription(String description) {
		d_description = description;
	}

	/** The extensions accepted, without their dots. */
	public String[] getFilters() {
		return d_extensions.toArray(new String[d_extensions.size()]);
	}

	/** The file, with the first extension added when it has none of them. */
	public File appendExtension(File file) {
		if (d_extensions.isEmpty() || accept(file))
			return file;
		return new File(file.getPath() + "." + d_extensions.get(0));
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		String name = f.getName().toLowerCase(Locale.ROOT);
		for (String ext : d_extensions)
			if (name.endsWith("." + ext))
				return true;
		return false;
	}

	@Override
	public String getDescription() {
		if (d_extensions.isEmpty())
			return d_description;
		return d_description + " (*." + String.join(", *.", d_extensions) + ")";
	}
}
