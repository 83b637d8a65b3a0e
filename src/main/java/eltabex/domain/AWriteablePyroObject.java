package eltabex.domain;

/**
 * A model object that the user may have written to the FDS file even when no
 * other object written refers to it.
 */
public abstract class AWriteablePyroObject extends APyroObject {
	private static final long serialVersionUID = 1L;

	/**
	 * False by default: the object is written only when something written refers to it.
	 */
	private boolean d_forceWrite;

	/** Whether the object is written to the FDS file even when unused. */
	public boolean isForceWrite() {
		return d_forceWrite;
	}

	public void setForceWrite(boolean forceWrite) {
		// No event when the value is unchanged.
		if (forceWrite == d_forceWrite)
			return;
		d_forceWrite = forceWrite;
		changedEvt();
	}
}
