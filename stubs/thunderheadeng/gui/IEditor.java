// Stand-in for Thunderhead's shared library interface thunderheadeng.gui.IEditor: a panel that
// edits one object at a time (loaded with init, saved back with commit), as the editing part of
// a dialog that lists the objects.
package thunderheadeng.gui;

public interface IEditor<T> {
	/** Loads the object into the editor (null: none, the editor is disabled). */
	void init(T obj);

	/**
	 * The object as it would be with the edits made, for a preview; null when
	 * the edits are not valid.
	 */
	T preview(T obj);

	/** Saves the edits into the object; the object saved is returned. */
	T commit(T obj);

	/** The panel shown. */
	guiPanel getEditorPanel();

	/** Whether edits were made since the object was loaded or saved. */
	boolean isModified();
}
