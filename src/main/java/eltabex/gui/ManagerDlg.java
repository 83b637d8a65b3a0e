package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.Dependency;
import eltabex.gui.actions.Actions;
import eltabex.io.fds.FDS;
import eltabex.util.Util;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;

/**
 * A dialog that edits the objects of one root group of the model (a manager:
 * surfaces, reactions, particles...): the list of its objects, the buttons of
 * the actions on them (New, Rename, Delete, ...) under the list, and the
 * editor of the selected object beside it.
 * <p>
 * The object in the editor is saved (checked by the editor, then committed)
 * before another one is selected, before an action acts ({@link #preSave()})
 * and by OK and Apply; Cancel drops the edits not saved.
 *
 * @param <T> the type of the objects
 * @param <MgrT> the type of their root group
 */
public abstract class ManagerDlg<T, MgrT extends Composite<T>> extends guiDialog implements ListSelectionListener {
	private static final long serialVersionUID = 1L;

	/** The index in the list of the object loaded in the editor; -1 for none. */
	protected int d_edix = -1;

	private final ItemList<T, MgrT> d_list = new ItemList<T, MgrT>();
	private final JPanel d_actionPnl = new JPanel(new GridLayout(0, 1, 0, 5));
	private final JPanel d_editorPnl = new JPanel(new BorderLayout());
	private IEditor<T> d_editor;
	private MgrT d_mgr;

	/** The FDS record types the preview shows ({@link #setPreviewTypes}); null: no preview. */
	private Set<String> d_previewTypes;
	private FDSRecordPreviewPanel d_preview;

	/** Set while the list's selection is put back, so that it isn't answered. */
	private boolean d_reverting;

	public ManagerDlg(JFrame owner, String title, boolean modal) {
		super(owner, title, OK | APPLY | CANCEL);
		setModal(modal);
		setResizable(true);

		d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		d_list.addListSelectionListener(this);
		// the objects by name (see setRenderer)
		d_list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, Util.getName(value), index, isSelected, cellHasFocus);
			}
		});

		JScrollPane listScroll = new JScrollPane(d_list);
		listScroll.setPreferredSize(new Dimension(200, 350));
		JPanel left = new JPanel(new BorderLayout(0, 6));
		left.add(listScroll, BorderLayout.CENTER);
		JPanel actions = new JPanel(new BorderLayout());
		actions.add(d_actionPnl, BorderLayout.NORTH);
		left.add(actions, BorderLayout.SOUTH);

		d_editorPnl.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, d_editorPnl);
		split.setBorder(null);
		getDialogPane().add(split, BorderLayout.CENTER);
	}

	/**
	 * Shows the objects of the root group, edited by the editor, with the
	 * actions' buttons; the given object (may be null) is selected.
	 */
	public void init(MgrT mgr, IEditor<T> editor, Action[] actions, T select) {
		d_mgr = mgr;
		d_editor = editor;
		d_editorPnl.removeAll();
		d_editorPnl.add(editor.getEditorPanel(), BorderLayout.CENTER);
		// The preview exists only when setPreviewTypes was called before init and the domain is a
		// PyroMod.
		if (d_previewTypes != null && mgr.getDomain() instanceof PyroMod) {
			d_preview = new FDSRecordPreviewPanel(FDS.newRenderer((PyroMod) mgr.getDomain(), EltaBex.getApp().getFDSRenderProps()),
					r -> d_previewTypes.contains(r.getType()));
			d_preview.setRenderDeps(true);
			d_editorPnl.add(d_preview, BorderLayout.SOUTH);
		}
		d_actionPnl.removeAll();
		for (Action action : actions)
			d_actionPnl.add(new JButton(action));
		// With no object loaded, the selection changes below commit nothing into an object of the
		// previous list.
		d_edix = -1;
		d_list.updateModelView(mgr);
		if (select != null)
			d_list.select(select);
		// This also runs when select is null: the editor then gets null.
		loadSelected();
		getDialogPane().revalidate();
	}

	/** The list of the objects. */
	public ItemList<T, MgrT> getList() {
		return d_list;
	}

	/** Sets how the objects of the list are shown. */
	public void setRenderer(ListCellRenderer<? super T> renderer) {
		d_list.setCellRenderer(renderer);
	}

	/**
	 * Saves the object in the editor when it was edited: the editor checks the
	 * values (and tells the user what is wrong), then commits them.
	 *
	 * @return whether nothing is left unsaved (false: the values are not valid)
	 */
	public boolean preSave() {
		// Nothing to save: no editor, no object loaded, an index past the shortened list, or no
		// edits.
		if (d_editor == null || d_edix < 0 || d_edix >= d_list.getModel().getSize() || !d_editor.isModified())
			return true;
		if (!d_editor.getEditorPanel().validateData(true, true))
			return false;
		// Commits into the object loaded (d_edix), not the selected one: the selection may already
		// have moved.
		d_editor.commit(d_list.getItem(d_edix));
		// Cleared so that the next call doesn't commit the same values again.
		d_editor.getEditorPanel().setModified(false);
		d_list.repaint();
		updatePreview();
		return true;
	}

	/**
	 * Shows under the editor the FDS records of these types that the selected
	 * object is written as (e.g. "PROP", "RAMP"), with the objects of the model
	 * that use it; they are shown as saved. Called before {@link #init}.
	 */
	public void setPreviewTypes(String... types) {
		// Must be called before init, which builds the preview only when types are set.
		d_previewTypes = new HashSet<String>(Arrays.asList(types));
	}

	private void updatePreview() {
		if (d_preview == null)
			return;
		List<IPyroObject> objs = new ArrayList<IPyroObject>();
		if (d_edix >= 0 && d_edix < d_list.getModel().getSize()) {
			IPyroObject item = (IPyroObject) d_list.getItem(d_edix);
			objs.add(item);
			// a model's PROP record, for one, is written with the devices using it
			for (Dependency dep : ((PyroMod) d_mgr.getDomain()).getDependencies().getDependents(item))
				if (dep.source instanceof IPyroObject && !objs.contains(dep.source))
					objs.add((IPyroObject) dep.source);
		}
		d_preview.setRecord(objs, false);
	}

	/** Loads the object into the editor again (e.g. after it was renamed). */
	public void initItem(T item) {
		if (d_editor == null)
			return;
		d_editor.init(item);
		d_editor.getEditorPanel().setModified(false);
		updatePreview();
	}

	/** Saves the object edited before another one is loaded; when it can't be saved, it stays selected. */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Adjusting events, events caused by putting the selection back, and selecting the loaded
		// object again are ignored.
		if (e.getValueIsAdjusting() || d_reverting || d_list.getSelectedIndex() == d_edix)
			return;
		if (!preSave()) {
			// Setting the selection fires valueChanged again; the flag keeps that call from saving
			// or loading. finally clears it even when setting fails.
			d_reverting = true;
			try {
				if (d_edix >= 0)
					d_list.setSelectedIndex(d_edix);
				else
					d_list.clearSelection();
			} finally {
				d_reverting = false;
			}
			return;
		}
		loadSelected();
	}

	private void loadSelected() {
		// d_edix follows the selection, -1 when nothing is selected.
		d_edix = d_list.getSelectedIx();
		if (d_editor != null)
			initItem(d_edix < 0 ? null : d_list.getItem(d_edix));
	}

	/** OK and Apply save the object edited. */
	@Override
	public boolean validateData(boolean showMessage, boolean goToFirstBadFld) {
		// The arguments go unused; preSave always lets the editor show its messages and go to the
		// first bad field.
		return preSave();
	}

	/**
	 * The list of the objects of a root group, sorted by name (see
	 * {@link Util#sort}).
	 */
	public static class ItemList<T, MgrT extends Composite<T>> extends JList<T> {
		private static final long serialVersionUID = 1L;

		private final DefaultListModel<T> d_items = new DefaultListModel<T>();

		ItemList() {
			setModel(d_items);
		}

		/** The index of the selected object; -1 for none. */
		public int getSelectedIx() {
			return getSelectedIndex();
		}

		public T getItem(int ix) {
			return d_items.getElementAt(ix);
		}

		/** Lists the objects of the root group again, keeping the one selected when it is still there. */
		public void updateModelView(MgrT mgr) {
			// The selection is kept by identity (see select): an object replaced by a copy loses
			// it.
			T selected = getSelectedValue();
			// With a null manager, the list is empty.
			List<T> items = mgr == null ? Collections.<T> emptyList() : Util.sort(mgr);
			d_items.clear();
			for (T item : items)
				d_items.addElement(item);
			if (selected != null)
				select(selected);
		}

		/** Selects the object (the very one) and scrolls it into view; clears the selection when it isn't listed. */
		public void select(T item) {
			for (int i = 0; i < d_items.size(); i++) {
				// Identity, not equals: an equal object elsewhere is not selected.
				if (d_items.get(i) == item) {
					setSelectedIndex(i);
					ensureIndexIsVisible(i);
					return;
				}
			}
			clearSelection();
		}
	}

	/**
	 * Deletes the selected object from the model (asking for a replacement
	 * when other objects refer to it, see {@link Actions#deleteObjects}).
	 */
	protected class DeleteAction extends guiAction {
		private static final long serialVersionUID = 1L;

		public DeleteAction() {
			super(Intl.intl("Delete"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			int ix = d_list.getSelectedIx();
			if (ix < 0)
				return;
			T item = d_list.getItem(ix);
			IPyroObject obj = (IPyroObject) item;
			// Only objects of a PyroMod can be deleted; when the user declines, the list and
			// editor are left as they were.
			if (!(obj.getDomain() instanceof PyroMod)
					|| !Actions.deleteObjects((PyroMod) obj.getDomain(), Collections.singletonList(obj)))
				return;
			// the object's edits go with it
			d_edix = -1;
			d_list.updateModelView(d_mgr);
			if (d_list.getModel().getSize() > 0)
				d_list.setSelectedIndex(Math.min(ix, d_list.getModel().getSize() - 1));
			loadSelected();
		}
	}

	/**
	 * Opens the library of the objects' kind ({@link LibraryDlg}): objects are
	 * copied from it into the model, and from the model into it.
	 */
	public class LibraryAction extends guiAction {
		private static final long serialVersionUID = 1L;

		private final Class<?> d_type;

		/** @param type the kind of object the library shows */
		public LibraryAction(Class<?> type) {
			super(Intl.intl("Library") + "...");
			d_type = type;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Edits are saved first, since the library copies the model's objects as they are
			// saved.
			if (d_mgr == null || !(d_mgr.getDomain() instanceof PyroMod) || !preSave())
				return;
			new LibraryDlg(ManagerDlg.this, (PyroMod) d_mgr.getDomain(), d_mgr, d_type).doModal();
			// Objects may have been added from the library, so the list is rebuilt and the
			// selected object loaded again.
			d_list.updateModelView(d_mgr);
			loadSelected();
		}
	}
}
