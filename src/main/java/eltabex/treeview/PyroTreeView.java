package eltabex.treeview;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import eltabex.EltaBexSelectionModel;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.evac.AEvacList;
import eltabex.gui.actions.Actions;

import thunderheadeng.gui.guiAction;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;

/**
 * The navigation tree: the model's root groups (one per kind of object), and
 * in them their sub-groups and objects, in the model's order. It follows the
 * model's changes (objects added, removed, renamed or changed, the model
 * replaced) and its selection both ways: what is selected in the tree is the
 * model's selection, and a selection made elsewhere shows in the tree. Its
 * context menu holds the editing actions of the selection (see
 * {@link Actions#getContextMenu}).
 * <p>
 * The root groups of the evacuation (FDS+Evac) objects are shown when the
 * model uses FDS+Evac or holds such objects.
 */
public class PyroTreeView extends JScrollPane implements IEventObserver {
	private static final long serialVersionUID = 1L;

	private final PyroMod d_mediator;
	private final JTree d_tree;
	private final Model d_model = new Model();

	/** Set while the tree's selection and the model's are brought in line, so neither answers the other. */
	private boolean d_syncingSel;

	public PyroTreeView(PyroMod mediator) {
		d_mediator = mediator;
		d_tree = new JTree(d_model);
		d_tree.setRootVisible(false);
		d_tree.setShowsRootHandles(true);
		d_tree.setEditable(false);
		// Separate entries can be selected together.
		d_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		d_tree.setCellRenderer(new PyroTreeCellRenderer(this, mediator));
		// The tree is registered so that the tooltips its renderer gives are shown.
		ToolTipManager.sharedInstance().registerComponent(d_tree);
		d_tree.addTreeSelectionListener(e -> treeSelectionChanged());
		d_tree.addMouseListener(new PopupListener());

		// the shortcuts of the Edit menu act on the selection: the tree leaves them to the menu
		for (guiAction action : Actions.getEditActions())
			for (KeyStroke key : action.getAccelerators())
				d_tree.getInputMap(JComponent.WHEN_FOCUSED).put(key, "none");

		setViewportView(d_tree);
		// The view observes the model before copying its selection, so a change made in between is
		// not missed.
		d_mediator.getEvents().addObserver(this);
		modelSelectionChanged();
	}

	/** The tree (its nodes are the model, its root groups, groups and objects). */
	public JTree getTree() {
		return d_tree;
	}

	/** Stops following the model (the view is no longer shown). */
	public void dispose() {
		d_mediator.getEvents().deleteObserver(this);
	}

	@Override
	public void update(Events events) {
		events.forEachChange((source, codes) -> {
			if (source == d_mediator) {
				// A replaced model is read again whole. A change to FDS+Evac only changes which
				// root groups show, so only the root's children are compared.
				if (codes.contains(PyroMod.EVT_MODEL_CHANGED)) {
					d_model.reload();
					Actions.updateEditActions();
				}
				else if (codes.contains(PyroMod.EVT_FDS_EVAC_CHANGED))
					d_model.refresh(d_mediator);
			} else if (source instanceof EltaBexSelectionModel) {
				modelSelectionChanged();
			} else if (codes.contains(EventChannel.EVT_ADDED) && source instanceof IPyroObject) {
				// The root is refreshed too: an evacuation root group that was empty may now be
				// shown.
				d_model.refresh(((IPyroObject) source).getParent());
				d_model.refresh(d_mediator);
			} else if (codes.contains(EventChannel.EVT_REMOVED)) {
				// The removed object's model parent may be gone, so the parent the tree shows it
				// under is used. The root is refreshed because an evacuation group may now be
				// empty.
				d_model.refresh(d_model.getShownParent(source));
				d_model.refresh(d_mediator);
			} else {
				// A changed composite may have gained, lost or reordered members; its own entry is
				// redrawn as well.
				if (source instanceof Composite)
					d_model.refresh(source);
				d_model.changed(source);
				if (TVEntryPoint.isReferencedUpdateType(source.getClass()))
					d_tree.repaint();
			}
		});
	}

	/** Selects in the model what is selected in the tree. */
	private void treeSelectionChanged() {
		if (d_syncingSel)
			return;
		List<IPyroObject> selected = new ArrayList<IPyroObject>();
		TreePath[] paths = d_tree.getSelectionPaths();
		// getSelectionPaths returns null when nothing is selected.
		if (paths != null)
			for (TreePath path : paths)
				if (path.getLastPathComponent() instanceof IPyroObject)
					selected.add((IPyroObject) path.getLastPathComponent());
		// The model's selection event may come back while the flag is set; modelSelectionChanged
		// then ignores it instead of resetting the tree.
		d_syncingSel = true;
		try {
			d_mediator.getSelectionModel().setSelection(selected);
		} finally {
			d_syncingSel = false;
		}
		Actions.updateEditActions();
	}

	/** Selects in the tree what is selected in the model. */
	private void modelSelectionChanged() {
		if (d_syncingSel)
			return;
		List<TreePath> paths = new ArrayList<TreePath>();
		for (IPyroObject obj : d_mediator.getSelectionModel().getSelection()) {
			TreePath path = d_model.getDomainPath(obj);
			// Selected objects the tree doesn't show, such as those in a hidden root group, are
			// left out.
			if (path != null)
				paths.add(path);
		}
		d_syncingSel = true;
		try {
			d_tree.setSelectionPaths(paths.toArray(new TreePath[paths.size()]));
			// The tree is scrolled to the last path so the newest selection is visible.
			if (!paths.isEmpty())
				d_tree.scrollPathToVisible(paths.get(paths.size() - 1));
		} finally {
			d_syncingSel = false;
		}
		Actions.updateEditActions();
	}

	/** Shows the context menu of the selection; a click on an entry not selected selects it alone first. */
	private class PopupListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			if (!e.isPopupTrigger())
				return;
			TreePath path = d_tree.getPathForLocation(e.getX(), e.getY());
			// A right-click on an unselected entry selects it alone, which also changes the
			// model's selection before the menu is built. A click on a selected entry keeps the
			// whole selection.
			if (path != null && !d_tree.isPathSelected(path))
				d_tree.setSelectionPath(path);
			JPopupMenu menu = Actions.getContextMenu(d_mediator.getSelectionModel().getSelection());
			// When the selection has no menu, nothing is shown.
			if (menu != null)
				menu.show(d_tree, e.getX(), e.getY());
		}
	}

	/**
	 * The tree's nodes: the model (the root), its shown root groups, their
	 * groups and objects. The children of a node are those last told to the
	 * tree; the model's changes are compared with them to tell the tree what
	 * was inserted, removed or reordered.
	 */
	private class Model implements TreeModel {
		/**
		 * A listener may add or remove listeners while events are fired without breaking the loop.
		 */
		private final List<TreeModelListener> d_listeners = new CopyOnWriteArrayList<TreeModelListener>();

		/** The children of the nodes the tree asked for, as last told to it. */
		private final Map<Object, List<Object>> d_shown = new IdentityHashMap<Object, List<Object>>();

		/** The parent of each child in d_shown. */
		private final Map<Object, Object> d_parents = new IdentityHashMap<Object, Object>();

		@Override
		public Object getRoot() {
			return d_mediator;
		}

		@Override
		public Object getChild(Object parent, int index) {
			return children(parent).get(index);
		}

		@Override
		public int getChildCount(Object parent) {
			return children(parent).size();
		}

		@Override
		public boolean isLeaf(Object node) {
			// Every composite can have children, so an empty group is not a leaf. The root is not
			// a leaf either.
			return node != d_mediator && !(node instanceof Composite);
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
			// the entries are not edited in place
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			// -1 is the TreeModel answer for a null node.
			if (parent == null || child == null)
				return -1;
			List<Object> children = children(parent);
			// Searched by identity, to match the identity maps.
			for (int i = 0; i < children.size(); i++)
				if (children.get(i) == child)
					return i;
			return -1;
		}

		@Override
		public void addTreeModelListener(TreeModelListener l) {
			d_listeners.add(l);
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l) {
			d_listeners.remove(l);
		}

		/** The node's children as the tree knows them (read from the model the first time). */
		private List<Object> children(Object node) {
			// The children are a snapshot taken when first asked for. Later model changes reach
			// the tree only through refresh, so the events it is sent match what it was told.
			List<Object> children = d_shown.get(node);
			if (children == null) {
				children = current(node);
				d_shown.put(node, children);
				for (Object child : children)
					d_parents.put(child, node);
			}
			return children;
		}

		/** The node's children in the model now. */
		private List<Object> current(Object node) {
			List<Object> ret = new ArrayList<Object>();
			if (node == d_mediator) {
				// Evacuation root groups are shown only when FDS+Evac is on or the group has
				// members.
				for (IPyroObject root : d_mediator.getMembers())
					if (!(root instanceof AEvacList) || d_mediator.getFdsEvacEnabled()
							|| !((Composite<?>) root).getMembers().isEmpty())
						ret.add(root);
			} else if (node instanceof Composite) {
				ret.addAll(((Composite<?>) node).getMembers());
			}
			return ret;
		}

		/** The node the tree shows the object under; null when it shows it under none. */
		Object getShownParent(Object obj) {
			return d_parents.get(obj);
		}

		/** The path of a node as the tree knows it; null when it doesn't show the node. */
		private TreePath getShownPath(Object node) {
			// The path is built up through the recorded parents. It is null when any ancestor is
			// unknown to the tree.
			if (node == d_mediator)
				return new TreePath(d_mediator);
			Object parent = d_parents.get(node);
			if (parent == null)
				return null;
			TreePath path = getShownPath(parent);
			return path == null ? null : path.pathByAddingChild(node);
		}

		/** The path of an object of the model, from its groups; null when it is not in the model's tree. */
		TreePath getDomainPath(IPyroObject obj) {
			List<Object> nodes = new ArrayList<Object>();
			// The path follows the model's parents, not what the tree was told.
			for (IPyroObject o = obj; o != null; o = o.getParent())
				nodes.add(o);
			Object root = nodes.get(nodes.size() - 1);
			// The current root groups are compared, so this works after a reload before the tree
			// has asked for anything.
			if (!current(d_mediator).contains(root))
				return null;
			nodes.add(d_mediator);
			Collections.reverse(nodes);
			return new TreePath(nodes.toArray());
		}

		/**
		 * Tells the tree how the node's children changed since it was last
		 * told: those removed, those inserted, or, when they were reordered,
		 * the node's whole structure.
		 */
		void refresh(Object node) {
			// A node the tree never asked about needs no event: its children are read when it
			// asks.
			List<Object> old = node == null ? null : d_shown.get(node);
			if (old == null)
				return;
			TreePath path = getShownPath(node);
			// A node the tree no longer reaches is dropped from the cache.
			if (path == null) {
				forget(node);
				return;
			}
			List<Object> now = current(node);
			if (sameItems(old, now))
				return;

			// Identity sets, so equal but distinct objects count as different entries.
			Set<Object> nowSet = new IdentityHashSet<Object>(now);
			Set<Object> oldSet = new IdentityHashSet<Object>(old);
			List<Object> kept = new ArrayList<Object>();
			List<Integer> removedIxs = new ArrayList<Integer>();
			List<Object> removed = new ArrayList<Object>();
			// Removed indices are in old positions and ascending, as the removal event needs. Kept
			// entries stay in their old order.
			for (int i = 0; i < old.size(); i++) {
				if (nowSet.contains(old.get(i))) {
					kept.add(old.get(i));
				} else {
					removedIxs.add(i);
					removed.add(old.get(i));
				}
			}
			List<Object> nowKept = new ArrayList<Object>();
			List<Integer> insertedIxs = new ArrayList<Integer>();
			List<Object> inserted = new ArrayList<Object>();
			// Inserted indices are positions in the new list, ascending.
			for (int i = 0; i < now.size(); i++) {
				if (oldSet.contains(now.get(i))) {
					nowKept.add(now.get(i));
				} else {
					insertedIxs.add(i);
					inserted.add(now.get(i));
				}
			}

			// Insert and remove events cannot express a reorder of the entries kept. The tree is
			// told that the structure changed, which collapses the node's descendants. The open
			// entries are noted first and opened again by their model paths afterwards.
			if (!sameItems(kept, nowKept)) {
				// reordered: the tree reads the node's children again
				List<TreePath> expanded = getExpandedDescendants(path);
				for (Object child : old)
					forget(child);
				setShown(node, now);
				fireStructureChanged(path);
				for (TreePath p : expanded) {
					TreePath domainPath = p.getLastPathComponent() instanceof IPyroObject
							? getDomainPath((IPyroObject) p.getLastPathComponent()) : null;
					if (domainPath != null)
						d_tree.expandPath(domainPath);
				}
				return;
			}
			// Removals are sent before insertions. After the removal the shown children are
			// exactly kept, and the insertion indices refer to now, which is kept with the
			// inserted entries placed among them.
			if (!removed.isEmpty()) {
				for (Object child : removed)
					forget(child);
				setShown(node, kept);
				fire(path, removedIxs, removed, false);
			}
			if (!inserted.isEmpty()) {
				// The snapshot is set before each event, so a listener reading the children sees
				// them as the event describes.
				setShown(node, now);
				fire(path, insertedIxs, inserted, true);
			}
		}

		/** Reads the whole model again, keeping the groups that were open open. */
		void reload() {
			// The open entries are noted before the caches are cleared, since the structure change
			// collapses them.
			List<TreePath> expanded = getExpandedDescendants(new TreePath(d_mediator));
			d_shown.clear();
			d_parents.clear();
			fireStructureChanged(new TreePath(d_mediator));
			for (TreePath p : expanded) {
				if (p.getLastPathComponent() instanceof IPyroObject) {
					TreePath domainPath = getDomainPath((IPyroObject) p.getLastPathComponent());
					if (domainPath != null)
						d_tree.expandPath(domainPath);
				}
			}
		}

		/** Tells the tree that the node's entry changed (its name, its icon...). */
		void changed(Object node) {
			// Only entries whose parent the tree knows are reported; others have nothing shown to
			// redraw.
			Object parent = d_parents.get(node);
			TreePath parentPath = parent == null ? null : getShownPath(parent);
			if (parentPath == null)
				return;
			int ix = getIndexOfChild(parent, node);
			if (ix < 0)
				return;
			TreeModelEvent e = new TreeModelEvent(this, parentPath, new int[] { ix }, new Object[] { node });
			for (TreeModelListener l : d_listeners)
				l.treeNodesChanged(e);
		}

		private void setShown(Object node, List<Object> children) {
			// The list is copied, so later changes to the caller's list don't change the snapshot.
			d_shown.put(node, new ArrayList<Object>(children));
			for (Object child : children)
				d_parents.put(child, node);
		}

		/** Forgets what the tree was told of the node's descendants, and its place. */
		private void forget(Object node) {
			d_parents.remove(node);
			List<Object> children = d_shown.remove(node);
			if (children != null)
				for (Object child : children)
					if (d_parents.get(child) == node)
						forget(child);
		}

		private List<TreePath> getExpandedDescendants(TreePath path) {
			List<TreePath> ret = new ArrayList<TreePath>();
			java.util.Enumeration<TreePath> e = d_tree.getExpandedDescendants(path);
			// getExpandedDescendants returns null when the path is not expanded.
			if (e != null)
				while (e.hasMoreElements())
					ret.add(e.nextElement());
			return ret;
		}

		private void fire(TreePath path, List<Integer> ixs, List<Object> nodes, boolean inserted) {
			int[] indices = new int[ixs.size()];
			for (int i = 0; i < indices.length; i++)
				indices[i] = ixs.get(i);
			TreeModelEvent e = new TreeModelEvent(this, path, indices, nodes.toArray());
			for (TreeModelListener l : d_listeners) {
				if (inserted)
					l.treeNodesInserted(e);
				else
					l.treeNodesRemoved(e);
			}
		}

		private void fireStructureChanged(TreePath path) {
			TreeModelEvent e = new TreeModelEvent(this, path);
			for (TreeModelListener l : d_listeners)
				l.treeStructureChanged(e);
		}
	}

	/** Whether the lists hold the same objects (the very same) in the same order. */
	private static boolean sameItems(Collection<Object> a, Collection<Object> b) {
		if (a.size() != b.size())
			return false;
		java.util.Iterator<Object> ib = b.iterator();
		for (Object o : a)
			if (o != ib.next())
				return false;
		return true;
	}
}
