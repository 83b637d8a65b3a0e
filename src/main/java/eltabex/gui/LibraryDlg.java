package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.Version;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.reaction.Reaction;
import eltabex.gui.actions.Actions;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.io.ObjectSelection;

/**
 * The library of a kind of object (surfaces, reactions, particles, ...): a
 * model file of the user's whose objects of that kind can be copied into the
 * open model, and to which the model's can be copied, to be used again in
 * other models. Copies take along what they refer to (a reaction its fuel, a
 * surface its materials, ...). The library is saved after each change; the
 * file used is kept in the preferences (by default one in the user's home),
 * and any model file can be opened as a library.
 */
public class LibraryDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	/** The preference holding the path of the library file. */
	private static final String PREF_FILE = "library.file";

	private final PyroMod d_mod;
	private final Composite<?> d_mgr;
	private final Class<?> d_type;

	private final DefaultListModel<IPyroObject> d_modelItems = new DefaultListModel<IPyroObject>();
	private final DefaultListModel<IPyroObject> d_libItems = new DefaultListModel<IPyroObject>();
	private final JList<IPyroObject> d_modelList = new JList<IPyroObject>(d_modelItems);
	private final JList<IPyroObject> d_libList = new JList<IPyroObject>(d_libItems);
	private final guiTextField d_fileFld = new guiTextField();

	private File d_file;
	private PyroMod d_lib;

	/**
	 * @param mgr the model's root group of the objects (e.g. the model's
	 *        reactions)
	 * @param type the kind of object the library shows
	 */
	public LibraryDlg(Window owner, PyroMod mod, Composite<?> mgr, Class<?> type) {
		super(owner, Intl.intl("Library"), CLOSE);
		setResizable(true);
		d_mod = mod;
		d_mgr = mgr;
		d_type = type;

		d_fileFld.setEditable(false);
		JButton open = new JButton(Intl.intl("Open Library..."));
		open.addActionListener(e -> chooseFile());

		JButton toLib = new JButton(Intl.intl("Add to Library") + " >");
		toLib.addActionListener(e -> addToLibrary(d_modelList.getSelectedValuesList()));
		JButton toModel = new JButton("< " + Intl.intl("Add to Model"));
		toModel.addActionListener(e -> addToModel(d_libList.getSelectedValuesList()));
		JButton delete = new JButton(Intl.intl("Delete from Library"));
		delete.addActionListener(e -> deleteFromLibrary(d_libList.getSelectedValuesList()));
		JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 6));
		buttons.add(toLib);
		buttons.add(toModel);
		buttons.add(delete);

		NameRenderer renderer = new NameRenderer();
		d_modelList.setCellRenderer(renderer);
		d_libList.setCellRenderer(renderer);

		JPanel pane = getDialogPane();
		pane.setLayout(new GridBagLayout());
		GridBagUtil.add(pane, new guiLabel(Intl.intl("Library File") + ":"), 0, 0, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0,
				GridBagConstraints.WEST);
		GridBagUtil.add(pane, d_fileFld, 1, 0, 1, 1, 0, 0, 6, 6, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
				GridBagConstraints.WEST);
		GridBagUtil.add(pane, open, 2, 0, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.EAST);

		JPanel lists = new JPanel(new GridBagLayout());
		GridBagUtil.add(lists, titled(d_modelList, Intl.intl("Current Model")), 0, 0, 1, 1, 0, 0, 0, 6,
				GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.CENTER);
		GridBagUtil.add(lists, buttons, 1, 0, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, GridBagConstraints.CENTER);
		GridBagUtil.add(lists, titled(d_libList, Intl.intl("Library")), 2, 0, 1, 1, 0, 0, 0, 0,
				GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.CENTER);
		GridBagUtil.add(pane, lists, 0, 1, 3, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0,
				GridBagConstraints.CENTER);

		// Without a running application there are no preferences, and the default file in the
		// user's home is used.
		String path = Application.getApp() == null ? null : Application.getApp().getPreference(PREF_FILE);
		// An empty path counts as none.
		File file = path == null || path.isEmpty()
				? new File(System.getProperty("user.home"), Version.APP_NAME + " Library.psm")
				: new File(path);
		// d_lib is set here, before any list of the library is built.
		openLibrary(file);
		updateModelList();
	}

	private static JPanel titled(JList<?> list, String title) {
		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new Dimension(200, 300));
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(title));
		panel.add(scroll, BorderLayout.CENTER);
		return panel;
	}

	/** The library file shown. */
	public File getFile() {
		return d_file;
	}

	/**
	 * Opens the library file: its objects are listed; when the file doesn't
	 * exist, the library is empty until objects are added (the file is
	 * written then). The file becomes the one the library dialogs open.
	 *
	 * @return whether the file could be read (or doesn't exist yet)
	 */
	public boolean openLibrary(File file) {
		PyroMod lib;
		if (file.exists()) {
			try (EltaBexObjectInputStream in = new EltaBexObjectInputStream(
					new BufferedInputStream(new FileInputStream(file)))) {
				// Files of a newer format version, or of one that can't be opened, are refused
				// with a message before anything is read.
				if (in.isNewer() || !in.canOpenVersion() || !in.isSupported())
					throw new IOException(String.format(Intl.intl("Version %d of the file format can't be opened."),
							in.getVersion()));
				lib = new PyroMod(in.readModel(), false, false);
			} catch (IOException | ClassNotFoundException | RuntimeException e) {
				showError(String.format(Intl.intl("Could not open %1$s:%n%2$s"), file, e.getMessage()));
				return false;
			}
		} else {
			// A file that doesn't exist gives an empty library; nothing is written until the first
			// add.
			lib = new PyroMod(false);
		}
		// The state changes only after a successful read.
		d_file = file;
		d_lib = lib;
		d_fileFld.setText(file.getPath());
		if (Application.getApp() != null)
			Application.getApp().setPreference(PREF_FILE, file.getPath());
		updateLibraryList();
		return true;
	}

	private void chooseFile() {
		guiFileChooser chooser = new guiFileChooser("psm", Intl.intl("EltaBex Models"));
		chooser.setSelectedFile(d_file);
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		// A new name without an extension gets ".psm": "Mine" opens "Mine.psm". An existing file
		// is opened as named.
		if (!file.exists() && !file.getName().contains("."))
			file = new File(file.getPath() + ".psm");
		openLibrary(file);
	}

	/** The objects of the library's kind in the model. */
	public List<IPyroObject> getModelObjects() {
		return objects(d_mgr);
	}

	/** The objects of the library's kind in the library. */
	public List<IPyroObject> getLibraryObjects() {
		return objects(libraryRoot());
	}

	private List<IPyroObject> objects(Composite<?> root) {
		List<IPyroObject> objs = new ArrayList<IPyroObject>();
		// root is null when the library holds no group of this kind; the list is then empty.
		if (root != null)
			for (Object obj : Util.sort(root.flatten(d_type)))
				objs.add((IPyroObject) obj);
		return objs;
	}

	/** The library's root group of the kind of the model's (the library model's reactions, ...). */
	private Composite<?> libraryRoot() {
		for (IPyroObject root : d_lib.getMembers())
			if (root.getClass() == d_mgr.getClass())
				return (Composite<?>) root;
		return null;
	}

	private void updateModelList() {
		d_modelItems.clear();
		for (IPyroObject obj : getModelObjects())
			d_modelItems.addElement(obj);
	}

	private void updateLibraryList() {
		d_libItems.clear();
		for (IPyroObject obj : getLibraryObjects())
			d_libItems.addElement(obj);
	}

	/**
	 * Copies the model's objects (with what they refer to) into the library,
	 * and saves the library. An object whose name the library holds is added
	 * under a new name.
	 *
	 * @return whether the library was changed and saved
	 */
	public boolean addToLibrary(Collection<? extends IPyroObject> objs) {
		// d_lib is null when no library could be opened; cancelling the copy also leaves the
		// library unsaved.
		if (d_lib == null || objs.isEmpty() || !copy(d_mod, objs, d_lib, Intl.intl("Add to Library")))
			return false;
		updateLibraryList();
		// When saving fails, the copies stay in the library in memory, but false is returned.
		return save();
	}

	/**
	 * Copies the library's objects (with what they refer to) into the model,
	 * as one task that can be undone. The model's active reaction stays the
	 * active one.
	 *
	 * @return whether objects were added
	 */
	public boolean addToModel(Collection<? extends IPyroObject> objs) {
		if (objs.isEmpty() || !copy(d_lib, objs, d_mod, Intl.intl("Add from Library")))
			return false;
		updateModelList();
		return true;
	}

	/**
	 * Deletes the objects from the library (the user is asked about those
	 * referring to them, as in the model), and saves it.
	 *
	 * @return whether the library was changed and saved
	 */
	public boolean deleteFromLibrary(Collection<? extends IPyroObject> objs) {
		if (d_lib == null || objs.isEmpty() || !Actions.deleteObjects(d_lib, objs))
			return false;
		updateLibraryList();
		return save();
	}

	private boolean copy(PyroMod from, Collection<? extends IPyroObject> objs, PyroMod to, String name) {
		try {
			// The objects go through the clipboard form of a copy, so what they refer to is copied
			// along.
			ObjectSelection sel = Actions.copyObjects(from, objs, false, Actions.PYRO_DATA_FLAVOR);
			@SuppressWarnings("unchecked")
			List<IPyroObject> copies = (List<IPyroObject>) sel.getTransferData(Actions.PYRO_DATA_FLAVOR);
			Actions.pasteObjects(to, copies, name, new PasteCallback());
			return true;
		} catch (CancellationException e) {
			return false;
		} catch (IOException | UnsupportedFlavorException e) {
			showError(String.format(Intl.intl("The objects could not be copied:%n%s"), e.getMessage()));
			return false;
		}
	}

	private boolean save() {
		try (EltaBexObjectOutputStream out = new EltaBexObjectOutputStream(
				new BufferedOutputStream(new FileOutputStream(d_file)))) {
			// The whole library model is written, replacing the file.
			out.writeObject(d_lib.getLockObj());
			return true;
		} catch (IOException e) {
			showError(String.format(Intl.intl("Could not write %1$s:%n%2$s"), d_file, e.getMessage()));
			return false;
		}
	}

	private void showError(String msg) {
		// Without the main frame, messages go to standard error instead of a dialog.
		if (EltaBex.getApp() != null && EltaBex.getApp().getMainFrame() != null)
			JOptionPane.showMessageDialog(this, msg, Intl.intl("Library"), JOptionPane.ERROR_MESSAGE);
		else
			System.err.println(msg);
	}

	/**
	 * Asks the user what to do with an object copied along that differs from
	 * the one of its name where it is copied to; the active reaction there
	 * stays active.
	 */
	private class PasteCallback extends Actions.APasteCallback {
		@Override
		public Actions.PasteOverwrite getReplaceModelObject(IPyroObject existing, IPyroObject pasted) {
			String message = String.format(Intl.intl("\"%s\" differs from the one of its name already there.%n"
					+ "What would you like to do?"), pasted instanceof INamed ? ((INamed) pasted).getName()
							: Util.getName(pasted));
			Object[] options = { Intl.intl("Keep Existing"), Intl.intl("Overwrite"), Intl.intl("Add Renamed"),
					Intl.intl("Cancel") };
			int choice = JOptionPane.showOptionDialog(LibraryDlg.this, message, Intl.intl("Library"),
					JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			// Closing the dialog gives -1, which counts as Cancel.
			switch (choice) {
			case 0:
				return Actions.PasteOverwrite.KEEP_EXISTING;
			case 1:
				return Actions.PasteOverwrite.REPLACE_EXISTING;
			case 2:
				return Actions.PasteOverwrite.RENAME;
			default:
				// The exception ends the paste; copy catches it and returns false.
				throw new CancellationException();
			}
		}

		@Override
		public Reaction getActiveReaction(Collection<Reaction> specifyReactionInEither,
				Map<Reaction, Actions.PasteCommand> donorPCMap, Reaction pasted) {
			// The first reaction with no entry in donorPCMap stays active; when all have one, the
			// pasted reaction becomes active.
			for (Reaction r : specifyReactionInEither)
				if (!donorPCMap.containsKey(r))
					return r;
			return pasted;
		}
	}

	private static class NameRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			return super.getListCellRendererComponent(list, Util.getName(value), index, isSelected, cellHasFocus);
		}
	}
}
