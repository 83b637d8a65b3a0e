package eltabex.mv.displays;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;

import javax.vecmath.Matrix4d;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;

/**
 * Keeps the displays of some kind of the model's objects (those its object
 * filter accepts) in the model view's scenes, following the model's changes.
 * The collections handed to it may hold objects of any kind: it takes those
 * of its kind.
 */
public interface IPyroDisplayMgr<T> {
	/** The objects this manager displays. */
	ObjFilter<T> getObjFilter();

	/** Makes the displays of all the model's objects of its kind. */
	void addAll();

	/** Drops all its displays. */
	void removeAll();

	/** Makes the displays of the objects (of its kind) that have none. */
	void addDisplays(Collection<?> objs);

	/** Drops the displays of the objects. */
	void removeDisplays(Collection<?> objs);

	/** Puts the displays of the objects back in their scenes (when their objects are shown). */
	void addToScene(Collection<?> objs);

	/** Takes the displays of the objects out of their scenes for now (they are kept). */
	void removeFromScene(Collection<?> objs);

	/** Makes the displays of the objects again (they changed). */
	void updateDisplays(Collection<?> objs);

	/** Makes all its displays again, for the model's objects of its kind as they are now. */
	void updateAll();

	/** Follows the changes to the model; says in the result what the view must do. */
	void processEvents(Events events, EventResult result);

	/** Clips the displays to the region (null: no clipping). */
	void updateClipping(ClippingManager clip);

	/** The display of the object, or null if this manager has none. */
	IPyroDisplay getDisplay(Object obj);

	/** The scene of each render target (none where it has no scene). */
	Function<RenderTarget, Optional<ModelScene>> getScenes();

	/** Places its scenes in the world (null: as they are). */
	void setTransform(Matrix4d trans);
}
