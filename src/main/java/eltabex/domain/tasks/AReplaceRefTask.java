package eltabex.domain.tasks;

import thunderheadeng.util.AUndoableTask;

/**
 * Replaces a reference: running sets the new object, undoing sets the old one
 * back.
 */
public abstract class AReplaceRefTask<T> extends AUndoableTask {
	private final Object d_old;
	private final Object d_new;

	public AReplaceRefTask(Object oldRef, Object newRef) {
		d_old = oldRef;
		d_new = newRef;
	}

	/** Sets the reference. */
	protected abstract void set(T value);

	/**
	 * Both references are kept as Object; one not of type T fails only when run or undo passes it
	 * to set.
	 */
	@SuppressWarnings("unchecked")
	public void run() {
		set((T) d_new);
	}

	@SuppressWarnings("unchecked")
	public void undo() {
		set((T) d_old);
	}
}
