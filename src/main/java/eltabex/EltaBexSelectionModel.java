package eltabex;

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
	private final Set<IPyroObject> d_selection = new LinkedIdentityHashSet<IPyroObject>();

	public EltaBexSelectionModel(PyroMod model) {
		d_model = model;
	}

	/** The selected objects and groups, in the order selected. */
	public Collection<IPyroObject> getSelection() {
		return Collections.unmodifiableSet(d_selection);
	}

	public boolean isSelected(Object obj) {
		return d_selection.contains(obj);
	}

	/** Adds the object to the selection. */
	public void select(IPyroObject obj) {
		if (d_selection.add(obj))
			d_model.fireChanged(this, PyroMod.EVT_SEL);
	}

	/** Makes the objects (and groups) the selection, in their order; one change is told. */
	public void setSelection(Collection<? extends IPyroObject> objs) {
		Set<IPyroObject> sel = new LinkedIdentityHashSet<IPyroObject>(objs);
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

	/** The selected objects of the type, and those of the type in the selected groups. */
	public <T> List<T> flatten(Class<T> type) {
		return Hierarchy.flatten(d_selection, type);
	}
}
