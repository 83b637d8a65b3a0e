package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;

/**
 * Edits an axis-aligned box of the model (a region of a statistic, ...): the
 * least and greatest X, Y and Z (an FDS XB), lengths in the current length
 * unit. Each least value must be below its greatest one.
 */
public class AABoxGeomEditor extends guiPanel implements IGeomEditor<AABoxGeom>
{
	private static final long serialVersionUID = 1L;

	private static final String[] AXES = { "X", "Y", "Z" };
	private static final String[] MIN_LABELS = { Intl.intl("Min X:"), Intl.intl("Min Y:"), Intl.intl("Min Z:") };
	private static final String[] MAX_LABELS = { Intl.intl("Max X:"), Intl.intl("Max Y:"), Intl.intl("Max Z:") };

	/** The least and greatest value along each axis. */
	private final List<ValueField<UnitDouble>> d_min = new ArrayList<ValueField<UnitDouble>>();
	private final List<ValueField<UnitDouble>> d_max = new ArrayList<ValueField<UnitDouble>>();
	private final boolean d_nullAllowed;

	/**
	 * @param nullAllowed whether a field may be left empty, for a value that
	 *            differs among the objects edited (each object then keeps its
	 *            own)
	 * @param enableSelectOnMap whether a button sets the box around the
	 *            objects selected in the model
	 */
	public AABoxGeomEditor(boolean nullAllowed, boolean enableSelectOnMap)
	{
		super(new GridBagLayout());
		d_nullAllowed = nullAllowed;
		for (int i = 0; i < 3; i++)
		{
			// unit type 0: length
			ValueField<UnitDouble> min = ValueFields.udFld(UnitSystem.getSource(0));
			ValueField<UnitDouble> max = ValueFields.udFld(UnitSystem.getSource(0));
			min.setNullAllowed(nullAllowed);
			max.setNullAllowed(nullAllowed);
			d_min.add(min);
			d_max.add(max);
			GridBagUtil.add(this, new guiLabel(MIN_LABELS[i]), 0, i, 1, 1, 0, 0, 6, 6,
					GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, min, 1, i, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, new guiLabel(MAX_LABELS[i]), 2, i, 1, 1, 0, 12, 6, 6,
					GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, max, 3, i, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		}
		if (enableSelectOnMap)
		{
			JButton fit = new JButton(Intl.intl("Fit to Selection"));
			fit.setToolTipText(Intl.intl("Make the box the bounds of the objects selected in the model"));
			fit.addActionListener(e -> fitToSelection());
			GridBagUtil.add(this, fit, 0, 3, 4, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0,
					GridBagConstraints.WEST);
		}
		// Starts on a unit box (0 to 1 on each axis) so every field holds a value before anything
		// is loaded.
		load(new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1)));
	}

	/** Shows the box. */
	public void load(AABoxGeom box)
	{
		setBox(box.min, box.max);
	}

	private void setBox(Point3d min, Point3d max)
	{
		double[] lo = { min.x, min.y, min.z };
		double[] hi = { max.x, max.y, max.z };
		for (int i = 0; i < 3; i++)
		{
			d_min.get(i).setValue(new UnitDouble(lo[i], Geometry.LU));
			d_max.get(i).setValue(new UnitDouble(hi[i], Geometry.LU));
		}
	}

	/** The box entered (every field holding a value). */
	public AABoxGeom save()
	{
		// With no object's corner to fall back on, every field must hold a value; an empty one
		// would throw NullPointerException in corner.
		return new AABoxGeom(new AABox(corner(d_min, null), corner(d_max, null)));
	}

	/** The corner of the fields' values; an empty field takes the value of the given corner. */
	private static Point3d corner(List<ValueField<UnitDouble>> flds, Point3d own)
	{
		double[] v = new double[3];
		for (int i = 0; i < 3; i++)
		{
			UnitDouble ud = flds.get(i).getValue();
			// An empty field takes the object's own coordinate along the same axis (0 x, 1 y, 2
			// z).
			v[i] = ud != null ? ud.getValue(Geometry.LU) : i == 0 ? own.x : i == 1 ? own.y : own.z;
		}
		return new Point3d(v);
	}

	/** Sets the box around the objects selected in the model that have a geometry. */
	private void fitToSelection()
	{
		List<IPyroGeomSrc> objs = new ArrayList<IPyroGeomSrc>();
		for (IPyroObject obj : EltaBex.getApp().getMediator().getSelectionModel().getSelection())
			if (obj instanceof IPyroGeomSrc)
				objs.add((IPyroGeomSrc) obj);
		// The box is left as it is when nothing selected has a geometry.
		if (objs.isEmpty())
		{
			showMessageBox(Intl.intl("Select the objects to fit the box to first."));
			return;
		}
		AABox bounds = GeomUtil.getBounds(objs);
		setBox(bounds.getMin(), bounds.getMax());
	}

	private void showMessageBox(String message)
	{
		JOptionPane.showMessageDialog(this, message, Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
	}

	/** The fields must hold lengths, and each least value must be below its greatest one. */
	@Override
	public boolean validateData(boolean showMessage, boolean store)
	{
		if (!shouldValidate())
			return true;
		// The fields' own checks run first, so the comparison below only sees values that passed
		// them.
		if (!super.validateData(showMessage, store))
			return false;
		for (int i = 0; i < 3; i++)
		{
			UnitDouble min = d_min.get(i).getValue(), max = d_max.get(i).getValue();
			// A pair with an empty field isn't compared, since each object keeps its own value
			// there. Equal bounds are refused too, e.g. Min X 2 with Max X 2.
			if (min != null && max != null && !max.gt(min, 0))
			{
				if (showMessage)
					showMessageBox(String.format(Intl.intl("Min %s must be less than Max %s."), AXES[i], AXES[i]));
				// The store flag also decides whether the focus moves to the Min field of the axis
				// that failed.
				if (store)
					d_min.get(i).requestFocusInWindow();
				return false;
			}
		}
		return true;
	}

	//============================= IGeomEditor ====================================

	@Override
	public guiPanel getPanel()
	{
		return this;
	}

	@Override
	public String getGeomName()
	{
		return Intl.intl("Box");
	}

	/**
	 * Shows the bounds of the (first) object; a value that differs among the
	 * objects is left empty when allowed.
	 */
	@Override
	public void load(Collection<? extends IPyroGeomSrc> objs)
	{
		if (objs.isEmpty())
			return;
		AABox first = objs.iterator().next().getBounds();
		setBox(first.getMin(), first.getMax());
		for (IPyroGeomSrc obj : objs)
		{
			AABox b = obj.getBounds();
			clearIfDiffers(d_min, first.getMin(), b.getMin());
			clearIfDiffers(d_max, first.getMax(), b.getMax());
		}
		// Loading doesn't count as an edit by the user.
		setModified(false);
	}

	private void clearIfDiffers(List<ValueField<UnitDouble>> flds, Point3d a, Point3d b)
	{
		double[] va = { a.x, a.y, a.z };
		double[] vb = { b.x, b.y, b.z };
		for (int i = 0; i < 3; i++)
			if (d_nullAllowed && va[i] != vb[i])
				flds.get(i).setValue(null);
	}

	/** Gives each object the box entered; a field left empty keeps the object's own value. */
	@Override
	public void save(Collection<? extends IPyroGeomSrc> objs)
	{
		for (IPyroGeomSrc obj : objs)
		{
			AABox own = obj.getBounds();
			// Each object fills the empty fields from its own bounds. With Min X empty, an object
			// whose box starts at x 1 keeps 1 and one starting at x 3 keeps 3, while both get the
			// other values entered.
			AABox box = new AABox(corner(d_min, own.getMin()), corner(d_max, own.getMax()));
			// The object's geometry is replaced by a new node that holds only the box.
			obj.setGeom(GeomNodeUtil.newNode(new AABoxGeom(box)));
		}
	}

	@Override
	public boolean validateData(Collection<? extends IPyroGeomSrc> objs, boolean confirm, boolean quiet)
	{
		// The objects and confirm aren't used. quiet only stops the messages; the focus still
		// moves to the field that failed.
		return validateData(!quiet, true);
	}
}
