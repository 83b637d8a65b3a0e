package eltabex.gui.geom;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Edits a point of the model (or a vector): its X, Y and Z, lengths in the
 * current length unit, in a row after an optional title. The fields may
 * instead be placed in a row of another panel's grid
 * ({@link #addToPanel(Container, int, int)}).
 */
public class Point3DPanel extends guiPanel
{
	private static final long serialVersionUID = 1L;

	private final guiLabel d_title;
	private final guiLabel d_xLbl = new guiLabel(Intl.intl("X:"));
	private final guiLabel d_yLbl = new guiLabel(Intl.intl("Y:"));
	private final guiLabel d_zLbl = new guiLabel(Intl.intl("Z:"));
	private final ValueField<UnitDouble> d_x;
	private final ValueField<UnitDouble> d_y;
	private final ValueField<UnitDouble> d_z;
	private final boolean d_nullAllowed;

	/** A point at the origin, whose fields may not be left empty. */
	public Point3DPanel(String title)
	{
		this(title, false);
	}

	/**
	 * @param title the text before the fields; none when null
	 * @param nullAllowed whether the fields may be left empty, for points that
	 *            differ among the objects edited (see {@link #load} and
	 *            {@link #save})
	 */
	public Point3DPanel(String title, boolean nullAllowed)
	{
		super(new GridBagLayout());
		// Must be set before the fields are made, since newField reads it.
		d_nullAllowed = nullAllowed;
		d_title = title == null ? null : new guiLabel(title);
		d_x = newField();
		d_y = newField();
		d_z = newField();
		// The fields start at the origin, in Geometry.LU.
		load(new UnitPoint3D(0, 0, 0, Geometry.LU));

		int col = 0;
		if (d_title != null)
			GridBagUtil.add(this, d_title, col++, 0, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0, 0,
					GridBagConstraints.WEST);
		addFields(this, col, 0);
	}

	private ValueField<UnitDouble> newField()
	{
		// unit type 0: length
		ValueField<UnitDouble> fld = ValueFields.udFld(UnitSystem.getSource(0));
		fld.setNullAllowed(d_nullAllowed);
		return fld;
	}

	/** Lays the labels and fields out from the column in the row. */
	private void addFields(Container panel, int x, int y)
	{
		guiLabel[] labels = { d_xLbl, d_yLbl, d_zLbl };
		ValueField<?>[] flds = { d_x, d_y, d_z };
		for (int i = 0; i < 3; i++)
		{
			// The Y and Z labels get a left gap of 12 to set each label and field pair apart;
			// every label has a gap of 6 on its right.
			GridBagUtil.add(panel, labels[i], x++, y, 1, 1, 0, i == 0 ? 0 : 12, 0, 6, GridBagConstraints.NONE, 0, 0,
					GridBagConstraints.WEST);
			GridBagUtil.add(panel, flds[i], x++, y, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0,
					GridBagConstraints.WEST);
		}
	}

	/**
	 * Moves the title and fields into a row of the panel's grid (laid out with
	 * a GridBagLayout), from the column on: title, then X, Y and Z.
	 */
	public void addToPanel(Container panel, int x, int y)
	{
		// Adding the title and fields to another container takes them out of this panel, since a
		// Swing component has only one parent.
		if (d_title != null)
			GridBagUtil.add(panel, d_title, x++, y, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0,
					GridBagConstraints.WEST);
		addFields(panel, x, y);
	}

	/** Shows the point; null (when allowed) empties the fields. */
	public void load(UnitPoint3D point)
	{
		// Null empties all three fields at once.
		d_x.setValue(point == null ? null : point.xu());
		d_y.setValue(point == null ? null : point.yu());
		d_z.setValue(point == null ? null : point.zu());
	}

	/** The point entered; null when a field is empty (when allowed). */
	public UnitPoint3D save()
	{
		UnitDouble x = d_x.getValue(), y = d_y.getValue(), z = d_z.getValue();
		// Any empty field gives null rather than a partial point.
		if (x == null || y == null || z == null)
			return null;
		return new UnitPoint3D(x, y, z);
	}
}
