package eltabex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import eltabex.Intl;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.util.TeciProps;

/**
 * File > Recent Files: the model files opened or saved last, newest first,
 * kept in the preferences; choosing one opens it.
 */
public class MRUMenu extends guiMenu {
	private static final long serialVersionUID = 3904917337441129567L;

	private static final String PREF_COUNT = "mru.count";
	private static final String PREF_FILE = "mru.file.";
	/** How many files the menu lists unless the user chose otherwise. */
	private static final int DEFAULT_COUNT = 8;
	/** The most files the menu can list. */
	private static final int MAX_COUNT = 30;

	private final TeciProps d_prefs;
	private final Consumer<File> d_opener;
	private final List<File> d_files = new ArrayList<File>();
	private int d_count;

	/**
	 * @param prefs where the list is kept
	 * @param opener opens a file the user chose
	 */
	public MRUMenu(TeciProps prefs, Consumer<File> opener) {
		super(Intl.intl("&Recent Files"));
		d_prefs = prefs;
		d_opener = opener;
		d_count = DEFAULT_COUNT;
		try {
			String count = prefs.get(PREF_COUNT);
			if (count != null)
				d_count = Math.max(1, Math.min(MAX_COUNT, Integer.parseInt(count.trim())));
		} catch (NumberFormatException e) {
			// the default count stays
		}
		// Only the first d_count slots are read; files in later slots are dropped.
		for (int i = 0; i < d_count; i++) {
			String path = prefs.get(PREF_FILE + i);
			if (path != null && !path.isEmpty())
				d_files.add(new File(path));
		}
		update();
	}

	/** How many files the menu lists at most. */
	public int getNumMenuItems() {
		return d_count;
	}

	/** Sets how many files the menu lists at most (1 to 30); the oldest beyond are dropped. */
	public void setNumMenuItems(int count) {
		d_count = Math.max(1, Math.min(MAX_COUNT, count));
		d_prefs.set(PREF_COUNT, Integer.toString(d_count));
		update();
	}

	/** Puts the file first in the list. */
	public void addFile(File file) {
		// The absolute path is stored, so that a file reached by a relative path matches its
		// entry; entries are compared by path.
		File f = file.getAbsoluteFile();
		d_files.remove(f);
		d_files.add(0, f);
		update();
	}

	/** Drops the files beyond the count, shows the list and keeps it in the preferences. */
	private void update() {
		while (d_files.size() > d_count)
			d_files.remove(d_files.size() - 1);
		// All 30 slots are written, those past the list as null, so fewer files never leave old
		// entries behind.
		for (int i = 0; i < MAX_COUNT; i++)
			d_prefs.set(PREF_FILE + i, i < d_files.size() ? d_files.get(i).getPath() : null);

		removeAll();
		for (int i = 0; i < d_files.size(); i++) {
			final File file = d_files.get(i);
			JMenuItem item = new JMenuItem((i + 1) + " " + file.getName());
			// Only the first nine items get a mnemonic: '1' + i gives the keys 1 to 9.
			if (i < 9)
				item.setMnemonic('1' + i);
			item.setToolTipText(file.getPath());
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					open(file);
				}
			});
			add(item);
		}
		setEnabled(!d_files.isEmpty());
	}

	private void open(File file) {
		// A file that is gone is dropped from the list and the user is told; the opener isn't
		// called.
		if (!file.isFile()) {
			d_files.remove(file);
			update();
			Application app = Application.getApp();
			JOptionPane.showMessageDialog(app == null ? null : app.getActiveFrame(),
					String.format(Intl.intl("%s no longer exists."), file.getPath()), Intl.intl("Recent Files"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		d_opener.accept(file);
	}
}
