package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.IPyroObject;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiFileChooser;

/**
 * The actions of the main frame's menus.
 */
public class Actions {
	private static guiAction s_newAction;
	private static guiAction s_exitAction;
	private static guiAction s_importFDSAction;
	private static guiAction s_exportFDSAction;
	private static guiAction s_copyAction, s_cutAction, s_pasteAction, s_deleteAction;

	private Actions() {
	}

	/**
	 * The name the results of the model saved in the file go by: the FDS
	 * CHID of its runs, which also names the folder beside the model that
	 * they are written in. It is the file's name without its extension,
	 * periods and spaces made underscores, cut to the 30 characters FDS
	 * allows.
	 */
	public static String getResultsID(File modelFile) {
		String id = modelFile.getName().trim();
		int dot = id.lastIndexOf('.');
		if (dot >= 0)
			id = id.substring(0, dot);
		id = id.replace('.', '_').replace(' ', '_');
		return id.length() > 30 ? id.substring(0, 30) : id;
	}

	/** File > New: a fresh model in place of the open one. */
	public static guiAction getNewAction() {
		if (s_newAction == null) {
			s_newAction = new guiAction(Intl.intl("&New")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex.getApp().newModel();
				}
			};
			s_newAction.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Start a new model"));
			s_newAction.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK));
		}
		return s_newAction;
	}

	/** File > Exit: closes EltaBex. */
	public static guiAction getExitAction() {
		if (s_exitAction == null) {
			s_exitAction = new guiAction(Intl.intl("E&xit")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex.getApp().quit(true);
				}
			};
			s_exitAction.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Close EltaBex"));
		}
		return s_exitAction;
	}

	/** File > Import > FDS File: reads an FDS input file into a new model. */
	public static guiAction getImportFDSAction() {
		if (s_importFDSAction == null) {
			s_importFDSAction = new guiAction(Intl.intl("&FDS File...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex app = EltaBex.getApp();
					guiFileChooser chooser = new guiFileChooser("fds", Intl.intl("FDS Input Files"));
					if (chooser.showOpenDialog(app.getMainFrame()) == JFileChooser.APPROVE_OPTION)
						app.importFDSFile(chooser.getSelectedFile());
				}
			};
			s_importFDSAction.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Read an FDS input file into a new model"));
		}
		return s_importFDSAction;
	}

	/** File > Export > FDS File: writes the open model as an FDS input file. */
	public static guiAction getExportFDSAction() {
		if (s_exportFDSAction == null) {
			s_exportFDSAction = new guiAction(Intl.intl("&FDS File...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex app = EltaBex.getApp();
					guiFileChooser chooser = new guiFileChooser("fds", Intl.intl("FDS Input Files"));
					if (app.getFilename() != null)
						chooser.setSelectedFile(new File(app.getFilename().replaceFirst("\\.[^.\\\\/]*$", "") + ".fds"));
					if (chooser.showSaveDialog(app.getMainFrame()) != JFileChooser.APPROVE_OPTION)
						return;
					try {
						app.exportFDSFile(chooser.getSelectedFile());
					} catch (IOException ex) {
						JOptionPane.showMessageDialog(app.getMainFrame(),
								String.format(Intl.intl("Could not write %1$s:%n%2$s"), chooser.getSelectedFile(), ex.getMessage()),
								Intl.intl("FDS Export"), JOptionPane.ERROR_MESSAGE);
					}
				}
			};
			s_exportFDSAction.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Write the model as an FDS input file"));
		}
		return s_exportFDSAction;
	}

	/**
	 * An edit action of the selection, with its accelerator; it comes into use
	 * with copying and pasting, and stays disabled until then.
	 */
	private static guiAction editAction(String name, KeyStroke key) {
		guiAction a = new guiAction(name) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
			}
		};
		a.addAccelerator(key);
		a.setEnabled(false);
		return a;
	}

	/** Edit > Copy. */
	public static guiAction getCopyAction() {
		if (s_copyAction == null)
			s_copyAction = editAction(Intl.intl("&Copy"), KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
		return s_copyAction;
	}

	/** Edit > Cut. */
	public static guiAction getCutAction() {
		if (s_cutAction == null)
			s_cutAction = editAction(Intl.intl("Cu&t"), KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));
		return s_cutAction;
	}

	/** Edit > Paste. */
	public static guiAction getPasteAction() {
		if (s_pasteAction == null)
			s_pasteAction = editAction(Intl.intl("&Paste"), KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
		return s_pasteAction;
	}

	/** Edit > Delete. */
	public static guiAction getDeleteAction() {
		if (s_deleteAction == null)
			s_deleteAction = editAction(Intl.intl("&Delete"), KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		return s_deleteAction;
	}

	/**
	 * The context menu of the selected objects: the edit actions that can act
	 * on them; null when there is none.
	 */
	public static JPopupMenu getContextMenu(Collection<IPyroObject> selection) {
		JPopupMenu menu = new JPopupMenu();
		for (guiAction a : new guiAction[] { getCutAction(), getCopyAction(), getPasteAction(), getDeleteAction() })
			if (a.isEnabled() && !selection.isEmpty())
				menu.add(a);
		return menu.getComponentCount() == 0 ? null : menu;
	}
}
