// Stand-in for Thunderhead's shared library class thunderheadeng.io.CompositeFileFilter:
// accepts a file when any of its filters does.
package thunderheadeng.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

public class CompositeFileFilter extends FileFilter {
	private final String d_description;
	private final List<FileFilter> d_filters = new ArrayList<FileFilter>();

	public CompositeFileFilter(String description) {
		d_description = description;
	}

	public void addFilter(FileFilter filter) {
		if (filter != this && !d_filters.contains(filter))
			d_filters.add(filter);
	}

	public void removeFilter(FileFilter filter) {
		d_filters.remove(filter);
	}

	@Override
	public boolean accept(File f) {
		for (FileFilter filter : d_filters)
			if (filter.accept(f))
				return true;
		return false;
	}

	@Override
	public String getDescription() {
		return d_description;
	}
}
