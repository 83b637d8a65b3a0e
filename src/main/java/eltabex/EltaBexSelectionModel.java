package eltabex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The objects (and groups) of a model the user has selected. Each change is
 * told to the model's observers with {@link PyroMod#EVT_SEL}, the selection
 * model as the source.
 */
public class EltaBexSelectionModel {
	private final PyroMod d_model;
	/**
	 * Identity-based and in insertion order: two distinct objects that are equal can both be
	 * selected, and iteration follows selection order.
	 */
	private final Set<IPyroObject> d_selection = new LinkedIdentityHashSet<IPyroObject>();

	public EltaBexSelectionModel(PyroMod model) {
		d_model = model;
	}

	/** The selected objects and groups, in the order selected. */
	public Collection<IPyroObject> getSelection() {
		// A read-only view that follows later changes to the selection, not a copy.
		return Collections.unmodifiableSet(d_selection);
	}

	public boolean isSelected(Object obj) {
		return d_selection.contains(obj);
	}

	/** Adds the object to the selection. */
	public void select(IPyroObject obj) {
		// Selecting an object already selected sends no event.
		if (d_selection.add(obj))
			d_model.fireChanged(this, PyroMod.EVT_SEL);
	}

	/** Makes the objects (and groups) the selection, in their order; one change is told. */
	public void setSelection(Collection<? extends IPyroObject> objs) {
		Set<IPyroObject> sel = new LinkedIdentityHashSet<IPyroObject>(objs);
		// The same members in another order count as no change: [a, b] set to [b, a] keeps the
		// order a, b and sends no event.
		if (sel.size() == d_selection.size() && d_selection.containsAll(sel))
			return;
		d_selection.clear();
		d_selection.addAll(sel);
		d_model.fireChanged(this, PyroMod.EVT_SEL);
	}

	public void clearSelection() {
		if (d_selection.isEmpty())
			return;
		d_selection.clear();
		d_model.fireChanged(this, PyroMod.EVT_SEL);
	}

	/**
	 * The selected objects and groups (not their members) that are of one of
	 * the kinds, in the order selected; it tells whether nothing else is
	 * selected.
	 */
	public <T> Selected<T> getSelected(Class<T> type, Class<?>... kinds) {
		Selected<T> ret = new Selected<T>();
		for (IPyroObject obj : d_selection) {
			boolean of = false;
			// With no kinds given, nothing matches, so every selected object makes the result not
			// exclusive.
			for (Class<?> kind : kinds)
				of |= kind.isInstance(obj);
			if (of && type.isInstance(obj))
				ret.add(type.cast(obj));
			else
				ret.d_exclusive = false;
		}
		return ret;
	}

	/** Selected objects of some kinds (see {@link #getSelected}). */
	public static class Selected<T> extends ArrayList<T> {
		private static final long serialVersionUID = 1L;

		private boolean d_exclusive = true;

		/** Whether objects of the kinds are selected and nothing else is. */
		public boolean isExclusive() {
			// An empty result is never exclusive, even when nothing else is selected.
			return d_exclusive && !isEmpty();
		}
	}

	/** The selected objects of the type, and those of the type in the selected groups. */
	public <T> List<T> flatten(Class<T> type) {
		return Hierarchy.flatten(d_selection, type);
	}
}
