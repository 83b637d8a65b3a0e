package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * A device measuring a flow through an axis-aligned rectangle (a DEVC with a
 * planar XB and QUANTITY MASS FLOW, HEAT FLOW or VOLUME FLOW, or MASS FLOW
 * WALL or HEAT FLOW WALL into the solid surfaces in it). It takes the flow
 * in the positive direction of the axis the rectangle is square to (the
 * quantity's '+' form, or IOR &gt; 0 at walls), the negative direction ('-',
 * IOR &lt; 0), or both, the net flow.
 */
public class FlowMeasurer extends AMeasuringDevc
{
	/** {@link #getDirection()}: the flow toward +axis ("MASS FLOW +"). */
	public static final int POSITIVE = 0;
	/** {@link #getDirection()}: the flow toward -axis ("MASS FLOW -"). */
	public static final int NEGATIVE = 1;
	/** {@link #getDirection()}: the net flow ("MASS FLOW"). */
	public static final int NET = 2;

	/**
	 * @param rect the rectangle, in model length units
	 * @param direction {@link #POSITIVE}, {@link #NEGATIVE} or {@link #NET}
	 */
	public FlowMeasurer(String name, IQuantity quantity, AARectangle rect, int direction)
	{
		super(name, quantity);
		d_rect = rect;
		d_direction = direction;
	}

	/** The quantities it measures: the flows through a plane. */
	public static Predicate<Quantity> getQuantityFilter()
	{ return s_flows::contains; }

	/** The rectangle (XB), in model length units. */
	public AARectangle getRect()
	{ return d_rect; }

	public void setRect(AARectangle rect)
	{
		d_rect = rect;
		changedEvt();
	}

	/** {@link #POSITIVE}, {@link #NEGATIVE} or {@link #NET}. */
	public int getDirection()
	{ return d_direction; }

	/**
	 * Unlike AABoxMeasurer, there is no unit conversion: d_rect is already in model length units.
	 */
	@Override
	public IGeomNode getGeom()
	{ return GeomNodeUtil.newNode(d_rect); }

	/** Takes an axis-aligned rectangle; other geometries are ignored. */
	@Override
	public void setGeom(IGeomNode node)
	{
		IGeom geom = node.flatten().getLocalGeom();
		// Only an AARectangle keeps the measurer planar; any other geometry, a box included,
		// leaves it unchanged.
		if(geom instanceof AARectangle)
			setRect((AARectangle)geom);
	}

	/** The rectangle, drawn as a face. */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{ return new DisplayGeom(getGeom(), new IPrimProps.Face(s_color, null, 0)); }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!super.equals(o))
			return false;
		FlowMeasurer other = (FlowMeasurer)o;
		// Direction matters: a POSITIVE and a NET flow through the same rectangle are not equal.
		return d_direction == other.d_direction && d_rect.equals(other.d_rect);
	}

	@Override
	public int hashCode()
	{ return super.hashCode(); }

	// =========================================================================
	// Member Data
	// =========================================================================

	private static final Set<Quantity> s_flows = EnumSet.of(Quantity.MASS_FLOW, Quantity.HEAT_FLOW,
			Quantity.VOLUME_FLOW, Quantity.MASS_FLOW_WALL, Quantity.HEAT_FLOW_WALL);

	/**
	 * Half transparent (alpha 128 of 255), so the face shows what lies behind it.
	 */
	private static final Color s_color = new Color(255, 255, 0, 128);

	private AARectangle d_rect;
	/**
	 * One of POSITIVE (0), NEGATIVE (1) or NET (2).
	 */
	private int d_direction;

	private static final long serialVersionUID = 1L;
}
