/*
 * Lays out the transform mode panel above an offset panel, and turns the X, Y and Z offset entered
 * into a translation that a TransformTask applies to the objects, together with the number of
 * copies chosen.
 */
package eltabex.gui.geom;

import java.util.Collection;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.TransformTask;
import eltabex.geom.Geometry;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitPoint3D;

/**
 * Edit > Transform: moves the selected objects by an offset, or makes copies
 * of them, each one offset further (the transform dialog's own task).
 */
public class TranslateDialog extends TransformDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * No title, and empty fields not allowed; the panel starts at the origin.
	 */
	private final Point3DPanel d_offset = new Point3DPanel(null);

	public TranslateDialog(PyroMod mediator, Collection<? extends IPyroObject> objs) {
		super(Intl.intl("Transform Objects"), mediator, objs, true, true);

		GridBagHelper gbc = new GridBagHelper(getDialogPane());
		gbc.addFilledRow(getModePanel());
		gbc.addFilledRow(new TitleSeparator(Intl.intl("Offset")));
		gbc.indent();
		gbc.addFilledRow(d_offset);
		gbc.finalizeRows();

		super.init();
	}

	@Override
	protected TransformTask taskTransform(Collection<? extends IPyroObject> objs) {
		UnitPoint3D offset = d_offset.save();
		// Each coordinate is converted into Geometry.LU before the translation is built, whatever
		// length unit the fields show.
		return new TransformTask(getMediator(), objs, getNumCopies(),
				TransformUtil.translate(offset.x(Geometry.LU), offset.y(Geometry.LU), offset.z(Geometry.LU)));
	}
}
