package eltabex.gui.actions;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.ScriptAction;
import eltabex.WriteProtect;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.SetNameTask;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.KeepOverwriteDlg;
import eltabex.gui.NewGroupDialog;
import eltabex.gui.PreferencesDialog;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.ReplaceDlg;
import eltabex.gui.SimulationPropertiesDlg;
import eltabex.gui.devices.HeatLinkModelManagerDlg;
import eltabex.gui.reaction.SetActiveReacDlg;
import eltabex.io.ImportFDSFile;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.image.IImage;
import thunderheadeng.io.ObjectSelection;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;

/**
 * The actions of the main frame's menus.
 */
public class Actions {
	/**
	 * Each action is made on first request and then shared: the menu, the context menu and
	 * updateEditActions enable and rename the same instance.
	 */
	private static guiAction s_newAction;
	private static guiAction s_openAction, s_saveAction, s_saveAsAction, s_writeProtectAction;
	private static guiAction s_exitAction;
	private static guiAction s_importFDSAction;
	private static guiAction s_exportFDSAction;
	private static guiAction s_preferencesAction;
	private static guiAction s_copyAction, s_cutAction, s_pasteAction, s_deleteAction;
	private static guiAction s_newGroupAction, s_newObjectAction, s_renameAction;

	private Actions() {
	}

	/**
	 * An action that runs FDS on the open model (serial, parallel, ...): it
	 * writes the model's FDS input file, and FDS its results, in a folder of
	 * its own.
	 */
	public interface IRunFDSAction {
		/**
		 * The FDS input file the action writes and runs for the model saved
		 * in the file.
		 */
		File getFDSFile(File modelFile, PyroMod model);
	}

	/**
	 * The name the results of the model saved in the file go by: the FDS
	 * CHID of its runs, which also names the folder beside the model that
	 * they are written in. It is the file's name without its extension,
	 * periods and spaces made underscores, cut to the 30 characters FDS
	 * allows.
	 */
	public static String getResultsID(File modelFile) {
		// "My Model.v2.psm" loses its last extension ("My Model.v2") and becomes "My_Model_v2"; a
		// name of 40 characters keeps its first 30. The cut comes after the replacements, so the
		// result is never longer than 30.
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

	/** File > Open: reads a model file (.psm) in place of the open model. */
	public static guiAction getOpenAction() {
		if (s_openAction == null) {
			s_openAction = new guiAction(Intl.intl("&Open...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex app = EltaBex.getApp();
					guiFileChooser chooser = new guiFileChooser("psm", Intl.intl("EltaBex Models"));
					if (chooser.showOpenDialog(app.getMainFrame()) == JFileChooser.APPROVE_OPTION)
						app.openModel(chooser.getSelectedFile());
				}
			};
			s_openAction.putValue(guiAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
		}
		return s_openAction;
	}

	/** File > Save: writes the open model to its file (asks for one the first time). */
	public static guiAction getSaveAction() {
		if (s_saveAction == null) {
			s_saveAction = new guiAction(Intl.intl("&Save")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex app = EltaBex.getApp();
					// A model never saved has no file name, and goes through Save As.
					if (app.getFilename() == null)
						saveAs(app);
					else
						save(app, new File(app.getFilename()));
				}
			};
			s_saveAction.putValue(guiAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
		}
		return s_saveAction;
	}

	/** File > Save As: writes the open model to a file the user chooses. */
	public static guiAction getSaveAsAction() {
		if (s_saveAsAction == null) {
			s_saveAsAction = new guiAction(Intl.intl("Save &As...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					saveAs(EltaBex.getApp());
				}
			};
		}
		return s_saveAsAction;
	}

	private static void saveAs(EltaBex app) {
		guiFileChooser chooser = new guiFileChooser("psm", Intl.intl("EltaBex Models"));
		if (app.getFilename() != null)
			chooser.setSelectedFile(new File(app.getFilename()));
		if (chooser.showSaveDialog(app.getMainFrame()) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		// A name with no period gets .psm; one with any period, such as "run.v2", is kept as it
		// is.
		if (!file.getName().contains("."))
			file = new File(file.getPath() + ".psm");
		save(app, file);
	}

	private static void save(EltaBex app, File file) {
		try {
			app.saveModel(file);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(app.getMainFrame(),
					String.format(Intl.intl("Could not write %1$s:%n%2$s"), file, ex.getMessage()),
					Intl.intl("Save"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * File > Write Protection: protects the open model against changes (with
	 * a password, or none), or lifts the protection (given the password).
	 */
	public static guiAction getWriteProtectAction() {
		if (s_writeProtectAction == null) {
			s_writeProtectAction = new guiAction(Intl.intl("&Write Protection...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex app = EltaBex.getApp();
					PyroMod model = app.getMediator();
					if (model.isWriteProtected()) {
						if (new WriteProtect.RemoveProtectionDlg(app.getMainFrame(),
								WriteProtect.isPasswordProtected(model)).doModal() == 1)
							WriteProtect.removeProtection(model);
					} else {
						WriteProtect.AddProtectionDlg dlg = new WriteProtect.AddProtectionDlg(app.getMainFrame());
						// With no password protection asked for, the model is protected without
						// one (null).
						if (dlg.doModal() == 1)
							WriteProtect.addProtection(model, dlg.getPasswordProtection() ? dlg.getPassword() : null);
					}
				}
			};
		}
		return s_writeProtectAction;
	}

	/**
	 * The Plugins menu's actions: one for each JavaScript file (.js) in the
	 * plug-in folder of the install directory, in name order; a file that
	 * doesn't load is reported and left out.
	 */
	public static List<guiAction> getPluginActions() {
		List<guiAction> actions = new ArrayList<guiAction>();
		// listFiles gives null when the folder is missing or can't be read; the menu is then
		// empty.
		File[] files = new File(EltaBex.getApp().getInstallDir(), "plugins")
				.listFiles((dir, name) -> name.toLowerCase().endsWith(".js"));
		if (files == null)
			return actions;
		// File.compareTo orders by path, with or without regard to case as the platform does.
		Arrays.sort(files);
		for (File f : files) {
			try {
				actions.add(new ScriptAction(f));
			} catch (Exception ex) {
				System.err.println(String.format(Intl.intl("Could not load the plug-in %1$s: %2$s"), f, ex));
			}
		}
		return actions;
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
					// The last extension is cut off: a period and what follows it up to the end,
					// with no period or path separator after it. "models\lab.psm" suggests
					// "models\lab.fds"; a period in a folder's name is left alone.
					if (app.getFilename() != null)
						chooser.setSelectedFile(new File(app.getFilename().replaceFirst("\\.[^.\\\\/]*$", "") + ".fds"));
					if (chooser.showSaveDialog(app.getMainFrame()) != JFileChooser.APPROVE_OPTION)
						return;
					File file = chooser.getSelectedFile();
					// As for the model, a name with no period gets .fds.
					if (!file.getName().contains("."))
						file = new File(file.getPath() + ".fds");
					try {
						app.exportFDSFile(file);
					} catch (IOException ex) {
						JOptionPane.showMessageDialog(app.getMainFrame(),
								String.format(Intl.intl("Could not write %1$s:%n%2$s"), file, ex.getMessage()),
								Intl.intl("FDS Export"), JOptionPane.ERROR_MESSAGE);
					}
				}
			};
			s_exportFDSAction.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Write the model as an FDS input file"));
		}
		return s_exportFDSAction;
	}

	/** File > Preferences: the preferences dialog; what the user sets there is kept for the next start. */
	public static guiAction getPreferencesAction() {
		if (s_preferencesAction == null) {
			s_preferencesAction = new guiAction(Intl.intl("P&references...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					PreferencesDialog dlg = new PreferencesDialog();
					if (dlg.doModal() == PreferencesDialog.OK)
						dlg.saveData();
				}
			};
			s_preferencesAction.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Change EltaBex's preferences"));
		}
		return s_preferencesAction;
	}

	private static guiAction s_simParamsAction;

	/**
	 * Simulation > Parameters: the simulation parameters of the open model
	 * (times, output, environment, ..., the rasterization options); OK stores
	 * them into the model.
	 */
	public static guiAction getSimParamsAction() {
		if (s_simParamsAction == null) {
			s_simParamsAction = new guiAction(Intl.intl("&Parameters...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					// On a write-protected model the user is told and the dialog isn't opened.
					if (PyroGuiUtil.editableModel() == null)
						return;
					SimulationPropertiesDlg dlg = new SimulationPropertiesDlg(EltaBex.getApp().getMainFrame());
					if (dlg.doModal() == guiDialog.OK)
						dlg.saveData();
				}
			};
			s_simParamsAction.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Edit the simulation parameters"));
		}
		return s_simParamsAction;
	}

	/**
	 * Opens the manager of the model's heat detector links (Devices > Heat
	 * Link Models), with the given link (may be null) selected.
	 */
	public static void editHeatLinkModels(HeatLinkModel select) {
		EltaBex app = EltaBex.getApp();
		HeatLinkModelManagerDlg dlg = new HeatLinkModelManagerDlg(app.getMainFrame());
		dlg.init(app.getMediator().getHeatLinkModels(), select);
		dlg.pack();
		dlg.setLocationRelativeTo(app.getMainFrame());
		dlg.doModal();
	}

	// ====================================================================================
	// Editing the selection: cut, copy, paste, delete, new group, new object, rename
	// ====================================================================================

	/**
	 * The data flavor of copied model objects: the list of the objects copied
	 * (and, through them, of what they refer to), serialized, cut off from the
	 * groups of the model they were copied from.
	 */
	public static final DataFlavor PYRO_DATA_FLAVOR = new DataFlavor("application/x-eltabex-objects; class=java.util.ArrayList",
			"EltaBex Objects");

	/**
	 * The data flavor of copied objects as FDS records: plain text, which
	 * other programs paste, and which is pasted from them.
	 */
	public static final DataFlavor FDS_DATA_FLAVOR = DataFlavor.stringFlavor;

	/** What the user chose for a pasted object that conflicts with an object of the model. */
	public enum PasteOverwrite {
		/** The model's object stays; the pasted objects that refer to the pasted one refer to it instead. */
		KEEP_EXISTING,
		/** The pasted object takes the place of the model's object, and the model's references to it. */
		REPLACE_EXISTING,
		/** The pasted object is added beside the model's, under a name of its own. */
		RENAME
	}

	/** What becomes of an object pasted into a model. */
	public enum PasteCommand {
		/** It is added as it is. */
		ADD,
		/** It is added under a new name, its own being taken. */
		RENAME,
		/** It takes the place of the model's object it conflicts with. */
		REPLACE,
		/** It is not added: the model's object it conflicts with is used instead. */
		USE_EXISTING
	}

	/** Answers the questions a paste raises (interactively, or as a test scripts them). */
	public static abstract class APasteCallback {
		/**
		 * What to do with a pasted object that conflicts with an object of the
		 * model: a named object whose name is taken by an object that differs,
		 * or an object copied by the user that equals an unnamed object of the
		 * model. To answer {@link PasteOverwrite#RENAME}, the callback may
		 * give the pasted object a new name (a unique one is made when it is
		 * taken).
		 *
		 * @param existing the model's object
		 * @param pasted the object pasted
		 * @throws CancellationException to cancel the paste
		 */
		public abstract PasteOverwrite getReplaceModelObject(IPyroObject existing, IPyroObject pasted)
				throws CancellationException;

		/**
		 * Which reaction is to be the one FDS simulates after the paste, when
		 * both the model and the pasted objects have an active reaction.
		 *
		 * @param specifyReactionInEither the active reaction of the model and
		 *        that of the pasted objects
		 * @param donorPCMap what becomes of each pasted reaction
		 * @param pasted the pasted active reaction
		 * @return the reaction to be active; null for none
		 * @throws CancellationException to cancel the paste
		 */
		public abstract Reaction getActiveReaction(Collection<Reaction> specifyReactionInEither,
				Map<Reaction, PasteCommand> donorPCMap, Reaction pasted) throws CancellationException;
	}

	/** What the clipboard holds that can be pasted into a model. */
	public static class ClipboardObjects {
		private final List<IPyroObject> d_objs;

		ClipboardObjects(List<IPyroObject> objs) {
			d_objs = objs;
		}

		/** The objects to paste (those copied; what they refer to comes with them). */
		public List<IPyroObject> getObjects() {
			return d_objs;
		}
	}

	/** The edit actions, whose shortcuts the views leave to the menu. */
	public static guiAction[] getEditActions() {
		// These are also the actions updateEditActions enables and getContextMenu shows.
		return new guiAction[] { getCutAction(), getCopyAction(), getPasteAction(), getDeleteAction(), getNewGroupAction(),
				getNewObjectAction(), getRenameAction() };
	}

	/** Edit > Copy: puts copies of the selected objects on the clipboard. */
	public static guiAction getCopyAction() {
		if (s_copyAction == null) {
			s_copyAction = new guiAction(Intl.intl("&Copy")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					copySelection(false);
				}
			};
			s_copyAction.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
			s_copyAction.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Copy the selected objects to the clipboard"));
			// Starts disabled; updateEditActions enables it for the selection.
			s_copyAction.setEnabled(false);
		}
		return s_copyAction;
	}

	/** Edit > Cut: puts copies of the selected objects on the clipboard, and deletes them. */
	public static guiAction getCutAction() {
		if (s_cutAction == null) {
			s_cutAction = new guiAction(Intl.intl("Cu&t")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					copySelection(true);
				}
			};
			s_cutAction.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));
			s_cutAction.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Move the selected objects to the clipboard"));
			s_cutAction.setEnabled(false);
		}
		return s_cutAction;
	}

	/** Edit > Paste: adds the objects of the clipboard (EltaBex objects, or FDS records as text) to the model. */
	public static guiAction getPasteAction() {
		if (s_pasteAction == null) {
			s_pasteAction = new guiAction(Intl.intl("&Paste")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					pasteClipboard();
				}
			};
			s_pasteAction.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
			s_pasteAction.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Add the objects on the clipboard to the model"));
			s_pasteAction.setEnabled(false);
		}
		return s_pasteAction;
	}

	/** Edit > Delete: deletes the selected objects and groups. */
	public static guiAction getDeleteAction() {
		if (s_deleteAction == null) {
			s_deleteAction = new guiAction(Intl.intl("&Delete")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					PyroMod mod = EltaBex.getApp().getMediator();
					deleteObjects(mod, mod.getSelectionModel().getSelection());
				}
			};
			s_deleteAction.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
			s_deleteAction.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Delete the selected objects"));
			s_deleteAction.setEnabled(false);
		}
		return s_deleteAction;
	}

	/** Edit > New Group: a new group in the selected group (or in that of the selected object). */
	public static guiAction getNewGroupAction() {
		if (s_newGroupAction == null) {
			s_newGroupAction = new guiAction(Intl.intl("New &Group...")) {
				private static final long serialVersionUID = 1L;

				@SuppressWarnings({ "unchecked", "rawtypes" })
				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex app = EltaBex.getApp();
					PyroMod mod = app.getMediator();
					Composite group = getTargetGroup(mod, mod.getSelectionModel().getSelection());
					if (group == null)
						return;
					// The dialog is given the root group of the selected group's kind, as well as
					// the group; the parent it returns may be another group of that kind.
					Composite root = TVEntryPoints.ep(group).getCategoryRoot(mod, group);
					NewGroupDialog<?> dlg = new NewGroupDialog(app.getMainFrame(), root, group);
					if (dlg.doModal() != guiDialog.OK)
						return;
					Composite parent = dlg.getParentComposite();
					Composite<?> newGroup = parent.newGroup(dlg.getCompositeDescription().trim());
					// Adding and selecting are one task: one undo takes the new group away and
					// gives back the selection.
					SelectTask task = new SelectTask(mod, newGroup);
					task.addTask(new AddTask(parent, newGroup));
					mod.getTaskManager().exec(task, Intl.intl("New Group"));
				}
			};
			s_newGroupAction.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Make a new group of objects"));
			s_newGroupAction.setEnabled(false);
		}
		return s_newGroupAction;
	}

	/**
	 * Edit > New (Surface, Reaction, ...): a new object of the kind of the
	 * selected group (or object), in that group; the user names it, and
	 * chooses its type when the kind has several.
	 */
	public static guiAction getNewObjectAction() {
		if (s_newObjectAction == null) {
			s_newObjectAction = new guiAction(Intl.intl("&New Object...")) {
				private static final long serialVersionUID = 1L;

				@SuppressWarnings({ "unchecked", "rawtypes" })
				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex app = EltaBex.getApp();
					PyroMod mod = app.getMediator();
					Composite group = getTargetGroup(mod, mod.getSelectionModel().getSelection());
					if (group == null)
						return;
					TVEntryPoint ep = TVEntryPoints.ep(group);
					IPyroObject obj = ep.showNewDialog(app.getMainFrame(), group);
					if (obj == null)
						return;
					SelectTask task = new SelectTask(mod, obj);
					task.addTask(new AddTask(group, obj));
					mod.getTaskManager().exec(task, String.format(Intl.intl("New %s"), ep.getCategoryName()));
				}
			};
			s_newObjectAction.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Make a new object in the selected group"));
			s_newObjectAction.setEnabled(false);
		}
		return s_newObjectAction;
	}

	/** Edit > Rename: renames the selected object or group; an object's name stays unique in the model. */
	public static guiAction getRenameAction() {
		if (s_renameAction == null) {
			s_renameAction = new guiAction(Intl.intl("&Rename...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex app = EltaBex.getApp();
					PyroMod mod = app.getMediator();
					Collection<IPyroObject> sel = mod.getSelectionModel().getSelection();
					// canRename leaves out root groups and predefined surfaces and reactions.
					if (sel.size() != 1 || !canRename(sel.iterator().next()))
						return;
					INamed item = (INamed) sel.iterator().next();
					// ask again until a valid name is entered or the dialog is cancelled
					String entered = item.getName();
					// The dialog starts on the current name, and after an invalid entry on that
					// entry, to be corrected.
					while (true) {
						entered = (String) JOptionPane.showInputDialog(app.getMainFrame(), Intl.intl("Name") + ": ",
								Intl.intl("Rename"), JOptionPane.PLAIN_MESSAGE, null, null, entered);
						if (entered == null)
							return;
						String valid;
						try {
							valid = Util.validateName(mod, item, entered);
						} catch (IllegalArgumentException ex) {
							JOptionPane.showMessageDialog(app.getMainFrame(), ex.getLocalizedMessage(), Intl.intl("Invalid Entry"),
									JOptionPane.ERROR_MESSAGE);
							continue;
						}
						// validateName gives the name to use, which may differ from the entry;
						// when it is the current name, no task is made and there is nothing to
						// undo.
						if (!valid.equals(item.getName()))
							mod.getTaskManager().exec(new SetNameTask(item, valid), Intl.intl("Rename"));
						return;
					}
				}
			};
			s_renameAction.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
			s_renameAction.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Rename the selected object"));
			s_renameAction.setEnabled(false);
		}
		return s_renameAction;
	}

	/**
	 * Enables the edit actions that can act on the open model's selection
	 * (none but Copy when the model is write-protected), and names the New
	 * action after the kind of the selected group.
	 */
	public static void updateEditActions() {
		EltaBex app = EltaBex.getApp();
		// Also called with no application or model: everything is then disabled.
		PyroMod mod = app == null ? null : app.getMediator();
		Collection<IPyroObject> sel = mod == null ? Collections.<IPyroObject> emptyList()
				: mod.getSelectionModel().getSelection();
		boolean editable = mod != null && !mod.isWriteProtected();
		boolean deletable = false;
		// One object that can be deleted is enough; copySelection and deleteObjects then skip the
		// others.
		for (IPyroObject obj : sel)
			deletable |= Util.canDelete(mod, obj);
		// Copy follows the same test as Delete, since copySelection copies only such objects;
		// unlike Cut, it stays enabled on a write-protected model.
		getCopyAction().setEnabled(deletable);
		getCutAction().setEnabled(editable && deletable);
		getDeleteAction().setEnabled(editable && deletable);
		getPasteAction().setEnabled(editable);
		Composite<?> group = mod == null ? null : getTargetGroup(mod, sel);
		getNewGroupAction().setEnabled(editable && group != null);
		TVEntryPoint ep = group == null ? null : TVEntryPoints.ep(group);
		boolean creates = ep != null && ep.canCreate();
		getNewObjectAction().setEnabled(editable && creates);
		// Named after the kind, e.g. "New Surface..." when the kind's category name is Surface.
		getNewObjectAction().setName(creates ? String.format(Intl.intl("&New %s..."), ep.getCategoryName())
				: Intl.intl("&New Object..."));
		getRenameAction().setEnabled(editable && sel.size() == 1 && canRename(sel.iterator().next()));
	}

	/**
	 * The context menu of the selected objects: the edit actions that can act
	 * on them (Paste also with nothing selected); null when there is none.
	 */
	public static JPopupMenu getContextMenu(Collection<IPyroObject> selection) {
		// Refreshed first, so the menu shows the actions as they stand; the selection given only
		// decides whether anything but Paste is shown.
		updateEditActions();
		JPopupMenu menu = new JPopupMenu();
		guiAction[][] sections = { { getNewObjectAction(), getNewGroupAction() },
				{ getCutAction(), getCopyAction(), getPasteAction(), getDeleteAction() }, { getRenameAction() } };
		for (guiAction[] section : sections) {
			boolean first = true;
			for (guiAction a : section) {
				if (!a.isEnabled() || (selection.isEmpty() && a != getPasteAction()))
					continue;
				// A separator goes before a section's first item shown, and only when something is
				// above it, so none leads the menu or follows another.
				if (first && menu.getComponentCount() > 0)
					menu.addSeparator();
				first = false;
				menu.add(a);
			}
		}
		// null lets the caller show no menu at all.
		return menu.getComponentCount() == 0 ? null : menu;
	}

	/** Whether the object can be renamed by the user: a named object or group, not a root group nor a predefined object. */
	private static boolean canRename(IPyroObject obj) {
		// A root group's parent is no Composite, so it can't be renamed.
		return obj instanceof INamed && obj.getParent() instanceof Composite
				&& !(obj instanceof Surface && ((Surface) obj).isPredefined())
				&& !(obj instanceof Reaction && ((Reaction) obj).isPredefined());
	}

	/**
	 * The group new objects and groups go in: the selected group, the group of
	 * the selected object, or, with several selected of one kind, their root
	 * group; null when nothing is selected or the objects are of several kinds.
	 */
	private static Composite<?> getTargetGroup(PyroMod mod, Collection<IPyroObject> sel) {
		if (sel.isEmpty())
			return null;
		if (sel.size() == 1) {
			IPyroObject obj = sel.iterator().next();
			IPyroObject group = obj instanceof Composite ? obj : obj.getParent();
			// An object or group of another model than this one gives no group.
			return group instanceof Composite && group.getDomain() == mod ? (Composite<?>) group : null;
		}
		Composite<?> root = null;
		for (IPyroObject obj : sel) {
			// With several selected, all must share one root group, e.g. two surfaces in different
			// groups give the surfaces' root group; one without a root gives null.
			Composite<?> r = TVEntryPoints.ep(obj).getCategoryRoot(mod, obj);
			if (r == null || (root != null && r != root))
				return null;
			root = r;
		}
		return root;
	}

	/** The objects of the collection that are in no group of the collection, in order, once each. */
	private static List<IPyroObject> topLevel(Collection<? extends IPyroObject> objs) {
		// Identity sets: objects of the model may be equal by their properties and still be
		// distinct, so they are told apart by identity.
		Set<IPyroObject> all = new IdentityHashSet<IPyroObject>(objs);
		Set<IPyroObject> ret = new LinkedIdentityHashSet<IPyroObject>();
		for (IPyroObject obj : objs) {
			boolean inner = false;
			// All ancestors are searched, not just the parent: with a group and an object of one
			// of its subgroups selected, only the group is kept.
			for (IPyroObject p = obj.getParent(); p != null && !inner; p = p.getParent())
				inner = all.contains(p);
			if (!inner)
				ret.add(obj);
		}
		return new ArrayList<IPyroObject>(ret);
	}

	// --------------------------------------------------------------- copy

	/** Copies (or cuts) the selected objects that may be copied to the system clipboard. */
	private static void copySelection(boolean cut) {
		EltaBex app = EltaBex.getApp();
		PyroMod mod = app.getMediator();
		List<IPyroObject> objs = new ArrayList<IPyroObject>();
		// Only objects that may be deleted are copied, for Copy as for Cut.
		for (IPyroObject obj : mod.getSelectionModel().getSelection())
			if (Util.canDelete(mod, obj))
				objs.add(obj);
		if (objs.isEmpty())
			return;
		try {
			ObjectSelection sel = copyObjects(mod, objs, cut, PYRO_DATA_FLAVOR, FDS_DATA_FLAVOR);
			// The selection is given as its own clipboard owner.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
		} catch (IOException | IllegalStateException ex) {
			guiUtil.showError(app.getMainFrame(), cut ? Intl.intl("Cut") : Intl.intl("Copy"),
					Intl.intl("The objects could not be copied to the clipboard."), ex);
		}
		// A cut changed the model and its selection, so the actions are enabled anew.
		updateEditActions();
	}

	/**
	 * The clipboard contents of copies of the objects (and groups) of the
	 * model, and of what they refer to, in the given flavors:
	 * {@link #PYRO_DATA_FLAVOR} (the objects) and {@link #FDS_DATA_FLAVOR}
	 * (their FDS records).
	 *
	 * @param cut whether the objects are then deleted from the model (the
	 *        user may be asked about the objects referring to them)
	 * @throws IOException when the objects can't be serialized
	 */
	public static <T extends IPyroObject> ObjectSelection copyObjects(PyroMod mod, Collection<T> objs, boolean cut,
			DataFlavor... flavors) throws IOException {
		// Objects held by copied groups come with their groups, not twice.
		List<IPyroObject> top = topLevel(objs);
		// the groups copied with what they hold are kept in the copies; the others are cut off
		Set<Object> groups = new IdentityHashSet<Object>(Hierarchy.flatten(top, Composite.class));
		// A group not copied maps to null, so the copies don't drag in the groups they are in;
		// every other object maps to itself.
		ObjectSelection sel = new ObjectSelection(o -> o instanceof Composite && !groups.contains(o) ? null : o);
		for (DataFlavor flavor : flavors) {
			if (flavor.equals(PYRO_DATA_FLAVOR)) {
				sel.add(PYRO_DATA_FLAVOR, new ArrayList<IPyroObject>(top));
			} else if (flavor.equals(FDS_DATA_FLAVOR)) {
				EltaBex app = EltaBex.getApp();
				// With no application running, the FDS records are written with the default render
				// properties.
				FDSRenderProps props = app != null ? app.getFDSRenderProps() : new FDSRenderProps();
				FDSStringRenderer text = new FDSStringRenderer(props);
				List<IPyroObject> written = new ArrayList<IPyroObject>();
				// Groups have no FDS record: only the objects they hold are written.
				for (IPyroObject obj : Hierarchy.flatten(top, IPyroObject.class))
					if (!(obj instanceof Composite))
						written.add(obj);
				FDS.newRenderer(mod, props).renderObjects(text, written, new HashMap<IImage, String>());
				// Trimmed and ended by one line separator, for pasting into a text file.
				sel.add(FDS_DATA_FLAVOR, text.toString().trim() + System.lineSeparator());
			}
		}
		// The objects are deleted after the contents are made, so the copies hold them as they
		// were; a deletion the user cancels still leaves them copied.
		if (cut)
			deleteObjects(mod, top);
		return sel;
	}

	// --------------------------------------------------------------- paste

	/** Pastes the clipboard's objects into the open model, asking the user about conflicts. */
	private static void pasteClipboard() {
		EltaBex app = EltaBex.getApp();
		PyroMod mod = app.getMediator();
		Transferable contents;
		try {
			contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(app);
		} catch (IllegalStateException ex) {
			guiUtil.showError(app.getMainFrame(), Intl.intl("Paste"), Intl.intl("The clipboard can't be read now."), ex);
			return;
		}
		// A clipboard that can't be read gives no objects, and the user is told there is nothing
		// to paste.
		List<IPyroObject> objs = getClipboardObjects(contents, mod).getObjects();
		if (objs.isEmpty()) {
			JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("The clipboard holds nothing to paste into the model."),
					Intl.intl("Paste"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		try {
			// Each callback question comes before the task runs, so a cancel leaves the model
			// unchanged.
			pasteObjects(mod, objs, Intl.intl("Paste"), new DialogPasteCallback());
		} catch (CancellationException ex) {
			// the user cancelled: nothing was pasted
		}
	}

	/**
	 * The objects the clipboard contents hold: copied EltaBex objects, or else
	 * the objects of FDS records given as text (read as an FDS file is
	 * imported, finding the objects they refer to in the model pasted into
	 * when the text doesn't define them). Of FDS records, the objects that
	 * others refer to come along with those, and are not listed themselves.
	 *
	 * @param dest the model the objects are to be pasted into
	 */
	@SuppressWarnings("unchecked")
	public static ClipboardObjects getClipboardObjects(Transferable contents, PyroMod dest) {
		List<IPyroObject> objs = new ArrayList<IPyroObject>();
		if (contents == null)
			return new ClipboardObjects(objs);
		try {
			// EltaBex objects come before text when the clipboard holds both, as it does after a
			// copy within EltaBex.
			if (contents.isDataFlavorSupported(PYRO_DATA_FLAVOR))
				objs.addAll((List<IPyroObject>) contents.getTransferData(PYRO_DATA_FLAVOR));
			else if (contents.isDataFlavorSupported(FDS_DATA_FLAVOR))
				objs.addAll(readFDSRecords((String) contents.getTransferData(FDS_DATA_FLAVOR), dest));
		} catch (UnsupportedFlavorException | IOException | ClassCastException ex) {
			System.err.println(Intl.intl("The clipboard's contents could not be read: ") + ex);
		}
		return new ClipboardObjects(objs);
	}

	/** The objects of FDS records (see {@link #getClipboardObjects}); none when the text is no FDS input. */
	private static List<IPyroObject> readFDSRecords(String text, PyroMod dest) throws IOException {
		List<IPyroObject> objs = new ArrayList<IPyroObject>();
		// The records are imported from a file, so the text goes through a temporary file, deleted
		// whatever happens.
		File file = File.createTempFile("clipboard", ".fds");
		try {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
			EltaBex app = EltaBex.getApp();
			JFrame frame = app == null ? null : app.getMainFrame();
			PyroMod read = new PyroMod();
			// The last argument is true only while the main frame is on the screen.
			if (!ImportFDSFile.readFDSFile(frame, dest, file.getPath(), read, frame != null && frame.isShowing()))
				return objs;
			// The members of the model read are its root groups; predefined surfaces of it are not
			// pasted.
			for (IPyroObject root : read.getMembers())
				for (Object obj : ((Composite<?>) root).flatten())
					if (!(obj instanceof Surface && ((Surface) obj).isPredefined()))
						objs.add((IPyroObject) obj);
			DepSnapshot deps = new DepSnapshot();
			for (IPyroObject obj : objs)
				deps.takeSnapshot(obj);
			// Objects others refer to are dropped here: pasteObjects finds them again as
			// references of those left, so an equal object of the model is used in place of each.
			Set<IPyroObject> referred = deps.getAllDependedOn();
			objs.removeIf(referred::contains);
			return objs;
		} finally {
			file.delete();
		}
	}

	/**
	 * Pastes the objects (and groups) into the model, with what they refer to,
	 * as one task that can be undone; the pasted objects become the selection.
	 * Each goes into the root group of its kind (a group with what it holds);
	 * objects of no kind the model keeps in groups are left out.
	 * <p>
	 * The rules of conflicts: a pasted object whose name is taken gets a new
	 * one; a pasted object equal to an unnamed object of the model is pasted,
	 * or not, as the callback says. An object pasted along because a pasted
	 * one refers to it is not pasted when the model has one equal to it (of
	 * its name, with the same properties): the pasted objects refer to the
	 * model's. When the model's one of its name differs, the callback says
	 * whether the model's is kept, replaced (its referrers then refer to the
	 * pasted one) or the pasted one is added under a new name. When both the
	 * model and the pasted objects have an active reaction, the callback says
	 * which one is to be active.
	 *
	 * @param name the name of the task (e.g. "Paste")
	 * @throws CancellationException when the callback cancelled the paste:
	 *         nothing was pasted
	 */
	public static void pasteObjects(PyroMod mod, Collection<? extends IPyroObject> objs, String name,
			APasteCallback callback) throws CancellationException {
		List<IPyroObject> top = topLevel(objs);
		// the objects copied by the user: those given and what the groups given hold
		Set<IPyroObject> explicit = new LinkedIdentityHashSet<IPyroObject>(Hierarchy.flatten(top, IPyroObject.class));

		// what becomes of each object: those copied, then what the ones pasted refer to
		Map<IPyroObject, PasteCommand> commands = new LinkedIdentityHashMap<IPyroObject, PasteCommand>();
		// The model's object each conflicting pasted object meets, filled by planPaste for the
		// steps below.
		Map<IPyroObject, IPyroObject> existing = new IdentityHashMap<IPyroObject, IPyroObject>();
		// Breadth first: the objects copied, then what each pasted object refers to; seen keeps
		// any object, even in a cycle of references, from being planned twice.
		Deque<IPyroObject> queue = new ArrayDeque<IPyroObject>(explicit);
		Set<IPyroObject> seen = new IdentityHashSet<IPyroObject>(explicit);
		while (!queue.isEmpty()) {
			IPyroObject obj = queue.poll();
			PasteCommand cmd = planPaste(mod, obj, explicit.contains(obj), callback, existing);
			// An object of no kind the model keeps is dropped, and what it refers to is not
			// followed.
			if (cmd == null)
				continue;
			commands.put(obj, cmd);
			// An object of the model used instead brings none of the pasted one's references
			// along.
			if (cmd == PasteCommand.USE_EXISTING)
				continue;
			// References to the model's own objects are not pasted.
			for (IPyroObject dep : getDirectDeps(obj))
				if (dep.getDomain() != mod && seen.add(dep))
					queue.add(dep);
		}

		boolean adds = false;
		for (PasteCommand cmd : commands.values())
			adds |= cmd != PasteCommand.USE_EXISTING;
		// When every object maps to one of the model, nothing is done: no task, no change of the
		// selection.
		if (!adds)
			return;

		// names: unique in the model and among the objects pasted
		Map<NameGenerator, NameGenerator> spaces = new IdentityHashMap<NameGenerator, NameGenerator>();
		// One generator for each name space of the model, shared by the objects pasted into it, so
		// two of them named alike don't get one new name.
		for (Map.Entry<IPyroObject, PasteCommand> e : commands.entrySet()) {
			IPyroObject obj = e.getKey();
			// Groups, objects used or replaced, and unnamed objects keep their names.
			if (!(obj instanceof INamed) || obj instanceof Composite
					|| (e.getValue() != PasteCommand.ADD && e.getValue() != PasteCommand.RENAME))
				continue;
			NameGenerator names = spaces.computeIfAbsent(mod.getNames(obj), NameGenerator::new);
			String objName = ((INamed) obj).getName();
			// A blank name gets one made by the generator.
			String valid = names.generateValidName(objName == null || objName.trim().isEmpty() ? "" : objName.trim());
			if (valid.isEmpty())
				valid = names.generateName();
			names.registerName(valid);
			// The names of the pasted objects change before the task runs; the model's objects are
			// not touched.
			if (!valid.equals(objName))
				((INamed) obj).setName(valid);
		}

		// the active reaction
		Map<Reaction, PasteCommand> reactions = new LinkedIdentityHashMap<Reaction, PasteCommand>();
		// The first active pasted reaction, in plan order, is the one considered; reactions used
		// from the model don't count.
		Reaction pastedActive = null;
		boolean activeReplaced = false;
		Reaction modActive = mod.getReactions().getActiveReaction();
		for (Map.Entry<IPyroObject, PasteCommand> e : commands.entrySet()) {
			if (!(e.getKey() instanceof Reaction))
				continue;
			Reaction r = (Reaction) e.getKey();
			reactions.put(r, e.getValue());
			if (e.getValue() == PasteCommand.USE_EXISTING)
				continue;
			if (pastedActive == null && r.isActive())
				pastedActive = r;
			// When the model's active reaction is replaced by a pasted one, the pasted active
			// reaction takes over without asking.
			activeReplaced |= e.getValue() == PasteCommand.REPLACE && existing.get(r) == modActive;
		}
		Reaction active = modActive;
		if (pastedActive != null) {
			// The callback is asked only when both have one; it may answer null, and then no
			// reaction is active.
			if (modActive == null || activeReplaced)
				active = pastedActive;
			else
				active = callback.getActiveReaction(Arrays.asList(modActive, pastedActive), reactions, pastedActive);
		}

		// the task: the pasted objects become the selection
		List<IPyroObject> selected = new ArrayList<IPyroObject>();
		// Only the top-level pasted objects are selected; those pasted as references are added but
		// not selected.
		for (IPyroObject obj : top)
			if (commands.containsKey(obj) && commands.get(obj) != PasteCommand.USE_EXISTING)
				selected.add(obj);
		SelectTask task = new SelectTask(mod, selected);

		// the pasted objects refer to the model's objects used in place of pasted ones
		DepSnapshot pastedDeps = new DepSnapshot();
		// Only the pasted objects' references: those of the model's objects stay as they are.
		for (Map.Entry<IPyroObject, PasteCommand> e : commands.entrySet())
			if (e.getValue() != PasteCommand.USE_EXISTING)
				pastedDeps.takeSnapshot(e.getKey());
		// Each pasted reference to a pasted object not pasted is turned to the model's object used
		// instead.
		for (Map.Entry<IPyroObject, PasteCommand> e : commands.entrySet())
			if (e.getValue() == PasteCommand.USE_EXISTING)
				for (Dependency dep : pastedDeps.getDependents(e.getKey()))
					task.addTask(dep.source.taskReplaceDep(e.getKey(), existing.get(e.getKey())));

		// the replaced objects: their referrers in the model refer to the pasted ones, which take their places
		DepSnapshot modDeps = commands.containsValue(PasteCommand.REPLACE) ? mod.getDependencies() : null;
		// The model's references are read only when something is replaced, before any task runs.
		for (Map.Entry<IPyroObject, PasteCommand> e : commands.entrySet()) {
			IPyroObject obj = e.getKey();
			if (e.getValue() == PasteCommand.REPLACE) {
				IPyroObject old = existing.get(obj);
				for (Dependency dep : modDeps.getDependents(old))
					task.addTask(dep.source.taskReplaceDep(old, obj));
				// In a pasted group the object comes with its group, so the model's object is just
				// deleted; otherwise the pasted one takes its place.
				if (isInPastedGroup(obj, commands))
					task.addTask(Tasks.delete(old));
				else
					task.addTask(Tasks.replace(Collections.singletonList(old), Collections.singletonList(obj), true));
			} else if (e.getValue() == PasteCommand.USE_EXISTING && isInPastedGroup(obj, commands)) {
				// not pasted with its group
				task.addTask(Tasks.delete(obj));
			}
		}

		// the objects added: each in the root group of its kind (those in pasted groups come with them)
		for (Map.Entry<IPyroObject, PasteCommand> e : commands.entrySet()) {
			IPyroObject obj = e.getKey();
			// Into the root group of its kind: the groups objects were copied from are not pasted
			// with them.
			if ((e.getValue() == PasteCommand.ADD || e.getValue() == PasteCommand.RENAME) && !isInPastedGroup(obj, commands))
				task.addTask(new AddTask<Object>(castRoot(TVEntryPoints.ep(obj).getCategoryRoot(mod, obj)), obj));
		}

		// one active reaction
		if (pastedActive != null) {
			// The model's reactions and the pasted ones: each whose state differs from the choice
			// gets a task, e.g. with the pasted R2 chosen, the model's active R1 is made inactive
			// and R2 active.
			List<Reaction> all = new ArrayList<Reaction>(mod.getReactions().flatten());
			for (Map.Entry<Reaction, PasteCommand> e : reactions.entrySet())
				if (e.getValue() != PasteCommand.USE_EXISTING)
					all.add(e.getKey());
			for (Reaction r : all)
				if (r.isActive() != (r == active))
					task.addTask(new SetActiveTask(r, r == active));
		}

		// One task: a single undo takes the whole paste back.
		mod.getTaskManager().exec(task, name);
	}

	/** What becomes of a pasted object (see {@link #pasteObjects}); null when it can't be pasted into the model. */
	private static PasteCommand planPaste(PyroMod mod, IPyroObject obj, boolean explicit, APasteCallback callback,
			Map<IPyroObject, IPyroObject> existing) {
		Composite<?> root = TVEntryPoints.ep(obj).getCategoryRoot(mod, obj);
		if (root == null)
			return null;
		// Groups never conflict; the objects they hold are planned each on its own.
		if (obj instanceof Composite)
			return PasteCommand.ADD;
		IPyroObject conflict = (IPyroObject) TVEntryPoints.ep(root).getConflict(mod, root, obj);
		if (conflict == null)
			return PasteCommand.ADD;
		// Recorded for every conflict, so later steps find the model's object to use or to
		// replace.
		existing.put(obj, conflict);
		// A named object the user copied is never merged nor asked about: it gets a new name.
		if (explicit && obj instanceof INamed)
			return PasteCommand.RENAME;
		// An object pasted as a reference that equals the model's is used from the model without
		// asking.
		if (!explicit && conflict.equals(obj))
			return PasteCommand.USE_EXISTING;
		// Left to ask: unnamed objects the user copied, and references that differ from the
		// model's. RENAME for an unnamed object adds it beside the model's.
		switch (callback.getReplaceModelObject(conflict, obj)) {
		case KEEP_EXISTING:
			return PasteCommand.USE_EXISTING;
		case REPLACE_EXISTING:
			return PasteCommand.REPLACE;
		default:
			return obj instanceof INamed ? PasteCommand.RENAME : PasteCommand.ADD;
		}
	}

	/** Whether the object is held by a group that is pasted too. */
	private static boolean isInPastedGroup(IPyroObject obj, Map<IPyroObject, PasteCommand> commands) {
		// Only the direct parent is looked at; objects deeper in a pasted group come with its
		// subgroups.
		return obj.getParent() instanceof Composite && commands.containsKey(obj.getParent());
	}

	@SuppressWarnings("unchecked")
	private static Composite<Object> castRoot(Composite<?> root) {
		// Unchecked: lets AddTask take a root of any kind.
		return (Composite<Object>) root;
	}

	/**
	 * The model objects the object refers to itself, or through the parts of
	 * it that are no model objects (e.g. a surface's description).
	 */
	private static Set<IPyroObject> getDirectDeps(IPyroObject obj) {
		Set<IPyroObject> deps = new LinkedIdentityHashSet<IPyroObject>();
		addDirectDeps(obj, deps, new IdentityHashSet<Object>());
		return deps;
	}

	private static void addDirectDeps(Object obj, Set<IPyroObject> deps, Set<Object> visited) {
		// visited stops the walk going round a cycle of non-model parts.
		if (!(obj instanceof IDirectDependent) || !visited.add(obj))
			return;
		DepList list = new DepList();
		((IDirectDependent) obj).takeDepSnapshot(list);
		for (Pair<DLink, Object> dep : list.getDeps()) {
			// A model object ends the walk; what it refers to is followed by the paste's own
			// queue.
			if (dep.v2 instanceof IPyroObject)
				deps.add((IPyroObject) dep.v2);
			else
				addDirectDeps(dep.v2, deps, visited);
		}
	}

	/** Asks the user, in dialogs, about the conflicts of a paste. */
	private static class DialogPasteCallback extends APasteCallback {
		@Override
		public PasteOverwrite getReplaceModelObject(IPyroObject existing, IPyroObject pasted) {
			JFrame frame = EltaBex.getApp().getMainFrame();
			// Surfaces and reactions get a dialog of their own, which can also give the pasted one
			// a new name.
			if (pasted instanceof Surface || pasted instanceof Reaction) {
				String objName = ((INamed) pasted).getName();
				KeepOverwriteDlg dlg = new KeepOverwriteDlg(frame, objName,
						pasted instanceof Surface ? KeepOverwriteDlg.TYPE_MATERIAL : KeepOverwriteDlg.TYPE_REACTION);
				if (dlg.doModal() != guiDialog.OK)
					throw new CancellationException();
				switch (dlg.getChoice()) {
				case KeepOverwriteDlg.KEEP:
					return PasteOverwrite.KEEP_EXISTING;
				case KeepOverwriteDlg.OVERWRITE:
					return PasteOverwrite.REPLACE_EXISTING;
				default:
					// A blank name keeps the pasted one's; pasteObjects makes it unique in any
					// case.
					if (!dlg.getName().trim().isEmpty())
						((INamed) pasted).setName(dlg.getName().trim());
					return PasteOverwrite.RENAME;
				}
			}
			String kind = TVEntryPoints.ep(pasted).getCategoryName();
			String message;
			Object[] options;
			if (pasted instanceof INamed) {
				message = String.format(Intl.intl("The %1$s \"%2$s\" being pasted has the name of one in the model, but the two differ.%n"
						+ "What would you like to do?"), kind, ((INamed) pasted).getName());
				options = new Object[] { Intl.intl("Keep Model Version"), Intl.intl("Overwrite"), Intl.intl("Paste Renamed"),
						Intl.intl("Cancel") };
			} else {
				message = String.format(Intl.intl("The model already holds a %1$s like the one being pasted (%2$s).%n"
						+ "What would you like to do?"), kind, Util.getName(pasted));
				options = new Object[] { Intl.intl("Keep Model Version"), Intl.intl("Overwrite"), Intl.intl("Paste Both"),
						Intl.intl("Cancel") };
			}
			// Closing the dialog gives -1, taken as Cancel.
			int choice = JOptionPane.showOptionDialog(frame, message, Intl.intl("Paste"), JOptionPane.DEFAULT_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			switch (choice) {
			case 0:
				return PasteOverwrite.KEEP_EXISTING;
			case 1:
				return PasteOverwrite.REPLACE_EXISTING;
			case 2:
				return PasteOverwrite.RENAME;
			default:
				throw new CancellationException();
			}
		}

		@Override
		public Reaction getActiveReaction(Collection<Reaction> specifyReactionInEither, Map<Reaction, PasteCommand> donorPCMap,
				Reaction pasted) {
			Reaction current = null;
			// The reaction not pasted is the model's active one, offered as the current choice.
			for (Reaction r : specifyReactionInEither)
				if (!donorPCMap.containsKey(r))
					current = r;
			SetActiveReacDlg dlg = new SetActiveReacDlg(new ArrayList<Reaction>(specifyReactionInEither),
					r -> donorPCMap.containsKey(r) ? r.getName() + " " + Intl.intl("(pasted)") : r.getName(), current);
			if (dlg.doModal() != guiDialog.OK)
				throw new CancellationException();
			return dlg.getSelectedReac();
		}
	}

	// --------------------------------------------------------------- delete

	/**
	 * Deletes the objects and groups (with what they hold) from the model, as
	 * one task that can be undone. The objects referring to one deleted are
	 * dealt with as their references require: a weak reference is cleared; a
	 * required one is given the replacement the user chooses ({@link ReplaceDlg})
	 * among the objects that fit, or, when none fits, the object referring goes
	 * too; a strong dependent that can be deleted goes too, once the user
	 * agrees. Root groups and predefined objects are not deleted.
	 *
	 * @return whether objects were deleted (false: none could be, or the user
	 *         cancelled)
	 */
	public static boolean deleteObjects(PyroMod mod, Collection<? extends IPyroObject> objs) {
		List<IPyroObject> deletable = new ArrayList<IPyroObject>();
		for (IPyroObject obj : objs)
			if (Util.canDelete(mod, obj))
				deletable.add(obj);
		// topLevel: objects in a group that is deleted go with it, not on their own.
		List<IPyroObject> top = topLevel(deletable);
		if (top.isEmpty())
			return false;
		JFrame frame = EltaBex.getApp() == null ? null : EltaBex.getApp().getMainFrame();

		// gone grows as dependents are added, and each object is queued once, so its referrers are
		// dealt with once.
		Set<IPyroObject> gone = new LinkedIdentityHashSet<IPyroObject>(Hierarchy.flatten(top, IPyroObject.class));
		List<IPyroObject> cascaded = new ArrayList<IPyroObject>();
		DepSnapshot deps = mod.getDependencies();
		List<Task> tasks = new ArrayList<Task>();
		Deque<IPyroObject> queue = new ArrayDeque<IPyroObject>(gone);
		while (!queue.isEmpty()) {
			IPyroObject obj = queue.poll();
			List<Dependency> strong = new ArrayList<Dependency>();
			List<IPyroObject> needing = new ArrayList<IPyroObject>();
			for (Dependency dep : deps.getDependents(obj)) {
				Set<IPyroObject> owners = getOwners(dep.source, deps);
				// A reference from something that goes anyway needs nothing done.
				if (gone.containsAll(owners))
					continue;
				if (dep.link == DLink.WEAK) {
					// A weak reference is cleared.
					tasks.add(dep.source.taskReplaceDep(obj, null));
				} else if (dep.link == DLink.STRONG && canDeleteAll(mod, owners)) {
					// A strong dependent whose owners can all be deleted goes too, after the user
					// agrees below.
					needing.addAll(owners);
				} else {
					// Left: references that must be given a replacement.
					strong.add(dep);
				}
			}
			if (!strong.isEmpty()) {
				// the candidates: the other objects of the kind, and null for clearing the reference
				Set<IPyroObject> candidates = new LinkedIdentityHashSet<IPyroObject>();
				// null stands for clearing the reference; removeInvalidReplacements drops it where
				// the reference can't be empty.
				candidates.add(null);
				Composite<?> root = TVEntryPoints.ep(obj).getCategoryRoot(mod, obj);
				if (root != null)
					for (Object o : root.flatten())
						if (!gone.contains(o))
							candidates.add((IPyroObject) o);
				// Each referrer narrows the same candidates, so the one replacement chosen fits
				// all of them.
				for (Dependency dep : strong)
					dep.source.removeInvalidReplacements(obj, candidates);
				// When nothing fits, every referrer must be deletable, or the whole deletion
				// stops, before any task runs.
				if (candidates.isEmpty()) {
					for (Dependency dep : strong) {
						Set<IPyroObject> owners = getOwners(dep.source, deps);
						if (!canDeleteAll(mod, owners)) {
							JOptionPane.showMessageDialog(frame, String.format(Intl.intl("The %1$s %2$s can't be deleted: %3$s needs it."),
									TVEntryPoints.ep(obj).getCategoryName().toLowerCase(), Util.getName(obj), Util.getName(dep.source)),
									Intl.intl("Delete"), JOptionPane.ERROR_MESSAGE);
							return false;
						}
						needing.addAll(owners);
					}
				} else {
					ReplaceDlg<IPyroObject> dlg = new ReplaceDlg<IPyroObject>(
							TVEntryPoints.ep(obj).getCategoryName().toLowerCase(), obj, candidates);
					// Cancel drops the whole deletion, with the tasks gathered so far, none run.
					if (dlg.doModal() != guiDialog.OK)
						return false;
					IPyroObject replacement = dlg.getReplacer();
					for (Dependency dep : strong)
						tasks.add(dep.source.taskReplaceDep(obj, replacement));
				}
			}
			for (IPyroObject o : needing) {
				// The members of a cascaded object go and are queued too, so their referrers are
				// dealt with; only the object itself is listed to the user.
				if (gone.add(o)) {
					cascaded.add(o);
					queue.add(o);
					for (IPyroObject member : Hierarchy.flatten(Collections.singletonList(o), IPyroObject.class))
						if (gone.add(member))
							queue.add(member);
				}
			}
		}
		if (!cascaded.isEmpty()) {
			StringBuilder names = new StringBuilder();
			for (IPyroObject o : cascaded)
				names.append(String.format("%n  %s (%s)", Util.getName(o), TVEntryPoints.ep(o).getCategoryName()));
			// One line for each cascaded object, its name and its kind; Cancel deletes nothing.
			if (JOptionPane.showConfirmDialog(frame,
					Intl.intl("These objects can't be without what is deleted, and will be deleted too:") + names,
					Intl.intl("Delete"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
				return false;
		}

		List<IPyroObject> removed = new ArrayList<IPyroObject>(top);
		removed.addAll(cascaded);
		List<IPyroObject> selection = new ArrayList<IPyroObject>(mod.getSelectionModel().getSelection());
		// The selection becomes the old one without what goes.
		selection.removeIf(gone::contains);
		SelectTask task = new SelectTask(mod, selection);
		// The references are changed before anything is deleted, all in one task.
		for (Task t : tasks)
			task.addTask(t);
		// topLevel again: a cascaded object in a deleted group is not deleted twice.
		for (IPyroObject obj : topLevel(removed))
			task.addTask(Tasks.delete(obj));
		mod.getTaskManager().exec(task, Intl.intl("Delete"));
		return true;
	}

	/** The model objects a referring object is part of: itself, or the objects holding it. */
	private static Set<IPyroObject> getOwners(Object source, DepSnapshot deps) {
		Set<IPyroObject> owners = new LinkedIdentityHashSet<IPyroObject>();
		addOwners(source, deps, owners, new IdentityHashSet<Object>());
		return owners;
	}

	/**
	 * Walks from a non-model part up the parts that refer to it, to the model objects holding it;
	 * visited stops the walk going round a cycle.
	 */
	private static void addOwners(Object source, DepSnapshot deps, Set<IPyroObject> owners, Set<Object> visited) {
		if (!visited.add(source))
			return;
		if (source instanceof IPyroObject) {
			owners.add((IPyroObject) source);
			return;
		}
		for (Dependency dep : deps.getDependents(source))
			addOwners(dep.source, deps, owners, visited);
	}

	private static boolean canDeleteAll(PyroMod mod, Collection<IPyroObject> objs) {
		// A referrer with no model object holding it can't go, so it takes the replacement path.
		if (objs.isEmpty())
			return false;
		for (IPyroObject obj : objs)
			if (!Util.canDelete(mod, obj))
				return false;
		return true;
	}

	// --------------------------------------------------------------- tasks

	/** Makes a reaction active or not; undoing gives it back its state. */
	private static class SetActiveTask extends AUndoableTask {
		private final Reaction d_reaction;
		private final boolean d_active;

		SetActiveTask(Reaction reaction, boolean active) {
			d_reaction = reaction;
			d_active = active;
		}

		public void run() {
			d_reaction.setActive(d_active);
		}

		public void undo() {
			// Only made where the reaction's state is the other one, so undoing gives it back.
			d_reaction.setActive(!d_active);
		}
	}
}
