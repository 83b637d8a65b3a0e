package eltabex.mv.displays;

import java.util.Collection;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;

/**
 * The display of one object of the model in the model view: the renderer
 * objects that show it, in the scenes of their render targets while the
 * object is shown.
 */
public interface IPyroDisplay {
	/** The object displayed. */
	Object getObject();

	/** Adds the display's renderer objects of the target to the list. */
	void getDisplayObjs(RenderTarget target, Collection<IDisplayable> out);

	/** Whether the display is in its scenes: its object is shown. */
	boolean isShown();
}
