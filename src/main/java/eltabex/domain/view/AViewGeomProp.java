package eltabex.domain.view;

import eltabex.domain.APyroObject;
import eltabex.domain.IPyroGeomSrc;

/**
 * A property of a saved view (such as its camera) that is shown and edited
 * in the model view as geometry.
 */
public abstract class AViewGeomProp<T> extends APyroObject implements IPyroGeomSrc {
	private static final long serialVersionUID = 1L;

	private T d_value;

	protected AViewGeomProp(T value) {
		d_value = value;
	}

	public T get() {
		return d_value;
	}

	public void set(T value) {
		// This compares by identity. Setting the same instance sends no change event, while an
		// equal but different value still sends one.
		if (value == d_value)
			return;
		d_value = value;
		changedEvt();
	}

	/** Whether the other is the same property value. */
	public abstract boolean isEquiv(Object obj);

	@Override
	public AViewGeomProp<T> clone() {
		// The override only narrows the return type; the copying is done by super.clone.
		return (AViewGeomProp<T>) super.clone();
	}
}
