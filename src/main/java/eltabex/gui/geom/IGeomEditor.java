package eltabex.gui.geom;

import java.util.Collection;

import eltabex.domain.IPyroGeomSrc;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.guiPanel;

/**
 * The panel of an object's dialog that edits where the object is: its
 * geometry of one kind (a point, a slab, ...). It loads the geometry of the
 * objects edited, checks what the user entered and saves it back into them.
 *
 * @param <G> the kind of geometry edited
 */
public interface IGeomEditor<G extends IGeom> {
	/** The panel shown. */
	guiPanel getPanel();

	/** The name of the kind of geometry edited, in words (e.g. "Slab"). */
	String getGeomName();

	/** Shows the geometry of the objects. */
	void load(Collection<? extends IPyroGeomSrc> objs);

	/** Gives the objects the geometry entered. */
	void save(Collection<? extends IPyroGeomSrc> objs);

	/**
	 * Checks the geometry entered for the objects.
	 *
	 * @param confirm whether the user may be asked to confirm a doubtful entry
	 * @param quiet whether the user is not told what is wrong
	 * @return whether the entry may be saved
	 */
	boolean validateData(Collection<? extends IPyroGeomSrc> objs, boolean confirm, boolean quiet);
}
