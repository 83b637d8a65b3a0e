// Stand-in for Thunderhead's shared library class thunderheadeng.io.FilenameManager:
// asks the user for the files an application reads and writes, starting in
// the suggested place (else the application's working directory, which the
// file chooser keeps up to date).
package thunderheadeng.io;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

import thunderheadeng.gui.guiFileChooser;

public class FilenameManager {
	/**
	 * Asks the user where to save a file.
	 *
	 * @param parent    the owner of the dialog
	 * @param title     the dialog's title
	 * @param suggested the file first chosen, or null
	 * @param types     the kinds of file offered, as pairs of extension and
	 *                  description (the first is chosen first)
	 * @return the file chosen, with the extension of its kind; null when cancelled
	 */
	public File getSaveFile(Component parent, String title, File suggested, String[] types) {
		guiFileChooser chooser = new guiFileChooser();
		for (int i = 0; i + 1 < types.length; i += 2) {
			ExampleFileFilter filter = new ExampleFileFilter();
			filter.addExtension(types[i]);
			filter.setDescription(types[i + 1]);
			chooser.addChoosableFileFilter(filter);
		}
		chooser.setDialogTitle(title);
		if (suggested != null) {
			File dir = suggested.getAbsoluteFile().getParentFile();
			if (dir != null && dir.isDirectory())
				chooser.setCurrentDirectory(dir);
			chooser.setSelectedFile(suggested.getAbsoluteFile());
		}
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getSelectedFile();
	}

	/**
	 * Asks the user where to save a file, starting in the application's
	 * working directory.
	 *
	 * @param types the kinds of file offered, as pairs of extension and
	 *              description (the first is chosen first)
	 * @return the file chosen; null when cancelled
	 */
	public File getSaveFile(Component parent, String[] types) {
		return getSaveFile(parent, null, null, types);
	}

	/**
	 * Asks the user for a file to open.
	 *
	 * @param parent    the owner of the dialog
	 * @param suggested the file first chosen (or whose folder is shown), or null
	 * @param types     the kinds of file offered, as pairs of extension and
	 *                  description (the first is chosen first; any file may
	 *                  still be chosen)
	 * @return the existing file chosen; null when cancelled
	 */
	public File getOpenFile(Component parent, File suggested, String[] types) {
		guiFileChooser chooser = new guiFileChooser();
		for (int i = 0; i + 1 < types.length; i += 2) {
			ExampleFileFilter filter = new ExampleFileFilter();
			filter.addExtension(types[i]);
			filter.setDescription(types[i + 1]);
			chooser.addChoosableFileFilter(filter);
			if (i == 0)
				chooser.setFileFilter(filter);
		}
		if (suggested != null && !suggested.getPath().isEmpty()) {
			File file = suggested.getAbsoluteFile();
			File dir = file.getParentFile();
			if (dir != null && dir.isDirectory())
				chooser.setCurrentDirectory(dir);
			if (file.isFile())
				chooser.setSelectedFile(file);
		}
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
			return null;
		File file = chooser.getSelectedFile();
		return file != null && file.isFile() ? file : null;
	}

	/** The file name with its extension replaced by (or, when it has none, given) the extension. */
	public static String changeExtension(String filename, String extension) {
		return splitFilename(filename)[0] + "." + extension;
	}

	/** A file name split into its base and its extension (without the dot; empty when none). */
	public static String[] splitFilename(String filename) {
		int dot = filename.lastIndexOf('.');
		int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf(File.separatorChar));
		if (dot <= sep + 1)
			return new String[] { filename, "" };
		return new String[] { filename.substring(0, dot), filename.substring(dot + 1) };
	}
}
