package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;

/**
 * Edits an axis-aligned rectangle of the model (an area a statistic is taken
 * over, ...): the axis it is square to and where it crosses it, and its extent
 * along the two other axes (an FDS XB whose bounds along that axis are equal),
 * lengths in the current length unit. Each least value must be below its
 * greatest one. The side the rectangle faces is kept as loaded.
 */
public class AARectangleEditor extends guiPanel implements IGeomEditor<AARectangle>
{
	private static final long serialVersionUID = 1L;

	private static final String[] AXES = { "X", "Y", "Z" };

	/**
	 * The selected index is the axis the rectangle is square to, in the order of AXES: 0 x, 1 y, 2
	 * z.
	 */
	private final guiComboBox<String> d_planeCB = new guiComboBox<String>((Object[]) AXES);
	private final ValueField<UnitDouble> d_planeVal;
	/** Along the first and second axes the rectangle spans (see AARectangle). */
	private final ValueField<UnitDouble> d_min1, d_max1, d_min2, d_max2;
	private final guiLabel d_min1Lbl = new guiLabel(), d_max1Lbl = new guiLabel();
	private final guiLabel d_min2Lbl = new guiLabel(), d_max2Lbl = new guiLabel();
	private final boolean d_nullAllowed;
	/**
	 * Not editable here: taken from the rectangle loaded and written back unchanged, so the side
	 * it faces is kept.
	 */
	private boolean d_flipped;

	/**
	 * @param nullAllowed whether a field may be left empty, for a value that
	 *            differs among the objects edited (each object then keeps its
	 *            own)
	 */
	public AARectangleEditor(boolean nullAllowed)
	{
		super(new GridBagLayout());
		d_nullAllowed = nullAllowed;
		d_planeVal = newField();
		d_min1 = newField();
		d_max1 = newField();
		d_min2 = newField();
		d_max2 = newField();

		GridBagUtil.add(this, new guiLabel(Intl.intl("Plane:")), 0, 0, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
		GridBagUtil.add(this, d_planeCB, 1, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 0, 0,
				GridBagConstraints.WEST);
		GridBagUtil.add(this, new guiLabel(Intl.intl("at")), 2, 0, 1, 1, 0, 12, 6, 6, GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
		GridBagUtil.add(this, d_planeVal, 3, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
		addRow(1, d_min1Lbl, d_min1, d_max1Lbl, d_max1);
		addRow(2, d_min2Lbl, d_min2, d_max2Lbl, d_max2);

		d_planeCB.addActionListener(e -> updateLabels());
		// Starts on a unit square across Z at 0, spanning X 0 to 1 and Y 0 to 1.
		load(new AARectangle((byte) 2, 0, 0, 0, 1, 1, false));
	}

	private ValueField<UnitDouble> newField()
	{
		// unit type 0: length
		ValueField<UnitDouble> fld = ValueFields.udFld(UnitSystem.getSource(0));
		fld.setNullAllowed(d_nullAllowed);
		return fld;
	}

	private void addRow(int row, guiLabel minLbl, ValueField<UnitDouble> min, guiLabel maxLbl,
			ValueField<UnitDouble> max)
	{
		GridBagUtil.add(this, minLbl, 0, row, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, min, 1, row, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, maxLbl, 2, row, 1, 1, 0, 12, 6, 6, GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
		GridBagUtil.add(this, max, 3, row, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
	}

	/** The axis the rectangle is square to: 0 x, 1 y, 2 z. */
	private int getPlane()
	{
		// Nothing selected (-1) is taken as X.
		return Math.max(d_planeCB.getSelectedIndex(), 0);
	}

	/** Names the fields after the axes the rectangle spans. */
	private void updateLabels()
	{
		int plane = getPlane();
		// The two other axes in ascending order: X gives Y and Z, Y gives X and Z, Z gives X and
		// Y. rectangle and validateData must pick them the same way.
		String a1 = AXES[plane == 0 ? 1 : 0], a2 = AXES[plane == 2 ? 1 : 2];
		d_min1Lbl.setText(String.format(Intl.intl("Min %s:"), a1));
		d_max1Lbl.setText(String.format(Intl.intl("Max %s:"), a1));
		d_min2Lbl.setText(String.format(Intl.intl("Min %s:"), a2));
		d_max2Lbl.setText(String.format(Intl.intl("Max %s:"), a2));
	}

	/** Shows the rectangle. */
	public void load(AARectangle rect)
	{
		d_planeCB.setSelectedIndex(rect.d_plane);
		d_planeVal.setValue(new UnitDouble(rect.d_planeVal, Geometry.LU));
		// d_minx/d_maxx hold the first axis spanned and d_miny/d_maxy the second, whatever the
		// plane. For a Y plane, d_minx is along X and d_miny along Z.
		d_min1.setValue(new UnitDouble(rect.d_minx, Geometry.LU));
		d_max1.setValue(new UnitDouble(rect.d_maxx, Geometry.LU));
		d_min2.setValue(new UnitDouble(rect.d_miny, Geometry.LU));
		d_max2.setValue(new UnitDouble(rect.d_maxy, Geometry.LU));
		d_flipped = rect.flipped;
		// The labels follow the plane just set.
		updateLabels();
	}

	/** The rectangle entered (every field holding a value). */
	public AARectangle saveData()
	{
		// A null box makes every field required; an empty one would throw NullPointerException in
		// value.
		return rectangle(null);
	}

	/**
	 * The rectangle entered; an empty field takes the value of the box
	 * (bounds of an object) along the same axis.
	 */
	private AARectangle rectangle(AABox own)
	{
		int plane = getPlane();
		int a1 = plane == 0 ? 1 : 0, a2 = plane == 2 ? 1 : 2;
		// The order is plane, plane value, both mins, then both maxes, unlike the order of the
		// fields.
		return new AARectangle((byte) plane, value(d_planeVal, own, plane, true), value(d_min1, own, a1, true),
				value(d_min2, own, a2, true), value(d_max1, own, a1, false), value(d_max2, own, a2, false), d_flipped);
	}

	private static double value(ValueField<UnitDouble> fld, AABox own, int axis, boolean min)
	{
		UnitDouble ud = fld.getValue();
		if (ud != null)
			return ud.getValue(Geometry.LU);
		// An empty plane value takes the min side of the box along the plane axis, which for a
		// flat object equals the max side.
		double[] corner = min ? toArray(own.getMinX(), own.getMinY(), own.getMinZ())
				: toArray(own.getMaxX(), own.getMaxY(), own.getMaxZ());
		return corner[axis];
	}

	private static double[] toArray(double x, double y, double z)
	{
		return new double[] { x, y, z };
	}

	/** The fields must hold lengths, and each least value must be below its greatest one. */
	@Override
	public boolean validateData(boolean showMessage, boolean store)
	{
		if (!shouldValidate())
			return true;
		if (!super.validateData(showMessage, store))
			return false;
		int plane = getPlane();
		// Only the two spanned axes are checked; the plane value may be any length.
		ValueField<?>[][] pairs = { { d_min1, d_max1 }, { d_min2, d_max2 } };
		String[] axes = { AXES[plane == 0 ? 1 : 0], AXES[plane == 2 ? 1 : 2] };
		for (int i = 0; i < 2; i++)
		{
			UnitDouble min = (UnitDouble) pairs[i][0].getValue(), max = (UnitDouble) pairs[i][1].getValue();
			if (min != null && max != null && !max.gt(min, 0))
			{
				if (showMessage)
				{
					String axis = axes[i];
					JOptionPane.showMessageDialog(this,
							String.format(Intl.intl("Min %s must be less than Max %s."), axis, axis),
							Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
				}
				if (store)
					pairs[i][0].requestFocusInWindow();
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
		return Intl.intl("Rectangle");
	}

	/**
	 * Shows the rectangle of the first object (the bounds of its geometry when
	 * it isn't a rectangle); a value that differs among the objects' rectangles
	 * is left empty when allowed.
	 */
	@Override
	public void load(Collection<? extends IPyroGeomSrc> objs)
	{
		if (objs.isEmpty())
			return;
		AARectangle first = rectangleOf(objs.iterator().next());
		load(first);
		// Without nullAllowed, the first object's values stay shown.
		if (d_nullAllowed)
		{
			for (IPyroGeomSrc obj : objs)
			{
				AARectangle r = rectangleOf(obj);
				clearIfDiffers(d_planeVal, first.d_planeVal, r.d_planeVal);
				clearIfDiffers(d_min1, first.d_minx, r.d_minx);
				clearIfDiffers(d_max1, first.d_maxx, r.d_maxx);
				clearIfDiffers(d_min2, first.d_miny, r.d_miny);
				clearIfDiffers(d_max2, first.d_maxy, r.d_maxy);
			}
		}
		setModified(false);
	}

	private static AARectangle rectangleOf(IPyroGeomSrc obj)
	{
		// A rectangle is shown as stored. Any other geometry falls back to its bounds, which makes
		// a rectangle that doesn't face the flipped side.
		IGeom geom = obj.getGeom().flatten().getLocalGeom();
		if (geom instanceof AARectangle)
			return (AARectangle) geom;
		AABox b = obj.getBounds();
		return AARectangle.construct(b.getMin(), b.getMax(), false);
	}

	private static void clearIfDiffers(ValueField<UnitDouble> fld, double a, double b)
	{
		if (a != b)
			fld.setValue(null);
	}

	/** Gives each object the rectangle entered; a field left empty keeps the object's own value. */
	@Override
	public void save(Collection<? extends IPyroGeomSrc> objs)
	{
		for (IPyroGeomSrc obj : objs)
			obj.setGeom(GeomNodeUtil.newNode(rectangle(obj.getBounds())));
	}

	@Override
	public boolean validateData(Collection<? extends IPyroGeomSrc> objs, boolean confirm, boolean quiet)
	{
		// The objects and confirm aren't used. quiet only stops the messages.
		return validateData(!quiet, true);
	}
}
