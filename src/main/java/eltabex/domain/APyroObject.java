package eltabex.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eltabex.PyroMod;

/**
 * Base of the model's objects: the parent link, change events (which may be
 * paused and sent as one), and option flags that remember which of them were
 * set explicitly.
 */
public abstract class APyroObject implements IPyroObject {
	private static final long serialVersionUID = 1L;

	private IPyroObject d_parent;
	private boolean d_disabled;
	private int d_flags;
	/**
	 * Bits are added here by setFlags and never cleared, so a flag once set explicitly stays
	 * counted as explicit.
	 */
	private int d_setFlags;
	/**
	 * Transient: a deserialized object starts with no pauses and no held-back changes.
	 */
	private transient int d_pauseCount;
	private transient List<Object> d_pausedInfo;

	public IPyroObject getParent() {
		return d_parent;
	}

	/** Sets the group holding this object; called by the group. */
	void setParent(IPyroObject parent) {
		d_parent = parent;
	}

	public Object getDomain() {
		return d_parent == null ? null : d_parent.getDomain();
	}

	public boolean isEnabled() {
		return !d_disabled;
	}

	public void setEnabled(boolean enabled) {
		if (enabled == !d_disabled)
			return;
		d_disabled = !enabled;
		changedEvt();
	}

	public boolean changedEvt(Object... info) {
		// While paused, the info is queued for resumeUpdates rather than lost, and false is
		// returned.
		if (d_pauseCount > 0) {
			if (d_pausedInfo == null)
				d_pausedInfo = new ArrayList<Object>();
			Collections.addAll(d_pausedInfo, info);
			return false;
		}
		Object domain = getDomain();
		// An object that doesn't reach a model through its parents sends no event and returns
		// false.
		if (!(domain instanceof PyroMod))
			return false;
		((PyroMod) domain).fireChanged(this, info);
		return true;
	}

	/** Holds back change events until {@link #resumeUpdates()}. Calls nest. */
	public void pauseUpdates() {
		d_pauseCount++;
	}

	/** Sends the changes held back since {@link #pauseUpdates()} as one event. */
	public void resumeUpdates() {
		// A resume without a matching pause is ignored. Only the outermost resume sends: after
		// pause, pause, resume the object is still paused.
		if (d_pauseCount == 0 || --d_pauseCount > 0)
			return;
		List<Object> info = d_pausedInfo;
		// Cleared before sending, so a resume made while the event is handled cannot send the same
		// changes again.
		d_pausedInfo = null;
		// A paused changedEvt() with no info still creates the list, so an event is sent, with
		// empty info.
		if (info != null)
			changedEvt(info.toArray());
	}

	/**
	 * Sets or clears the flags of the mask and remembers that they were set.
	 */
	protected void setFlags(int mask, boolean value) {
		int flags = value ? (d_flags | mask) : (d_flags & ~mask);
		boolean changed = flags != d_flags;
		d_flags = flags;
		// The mask is remembered as set even when the value doesn't change.
		d_setFlags |= mask;
		if (changed)
			changedEvt();
	}

	/** Whether all the flags of the mask are set. */
	protected boolean testFlags(int mask) {
		return (d_flags & mask) == mask;
	}

	/** The flags that were set explicitly. */
	protected int getSetFlags() {
		return d_setFlags;
	}

	/** A copy that belongs to no group. */
	@Override
	public Object clone() {
		try {
			APyroObject copy = (APyroObject) super.clone();
			// The copy keeps the flags and the enabled state, but has no parent and is not paused.
			copy.d_parent = null;
			copy.d_pauseCount = 0;
			copy.d_pausedInfo = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
