package eltabex.domain.devices.measurers;

import java.util.Collection;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * A heat flux gauge on a solid surface (QUANTITY='GAUGE HEAT FLUX'). The
 * gauge's temperature and emissivity are written in a PROP record of the
 * device's own (GAUGE_TEMPERATURE, GAUGE_EMISSIVITY); null takes FDS's
 * default.
 */
public class GaugeHeatFluxMeasurer extends SolidPointMeasurer
{
	/**
	 * The quantity is fixed at GAUGE HEAT FLUX; only the gauge's temperature and emissivity vary
	 * between instances.
	 */
	public GaugeHeatFluxMeasurer(String name, UnitDouble gaugeTemperature, Double gaugeEmissivity, AttachedPointLoc loc)
	{
		super(name, Quantity.GAUGE_HEAT_FLUX.create(), loc);
		d_gaugeTemp = gaugeTemperature;
		d_gaugeEmissivity = gaugeEmissivity;
	}

	/** A DEVC record, and a PROP record for the gauge. */
	@Override
	public void getCustomFDSTypes(Collection<String> types)
	{
		// The superclass's record types come first, then PROP for the gauge's own properties.
		super.getCustomFDSTypes(types);
		types.add("PROP");
	}

	/** GAUGE_TEMPERATURE, or null for FDS's default. */
	public UnitDouble getGaugeTemperature()
	{ return d_gaugeTemp; }

	/** GAUGE_EMISSIVITY, or null for FDS's default. */
	public Double getGaugeEmissivity()
	{ return d_gaugeEmissivity; }

	/**
	 * Fires changedEvt so listeners see the new emissivity; once this is called, the emissivity is
	 * never null.
	 */
	public void setGaugeEmissivity(double emissivity)
	{
		d_gaugeEmissivity = emissivity;
		changedEvt();
	}

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!super.equals(o))
			return false;
		// The cast needs super.equals to have accepted only a GaugeHeatFluxMeasurer.
		GaugeHeatFluxMeasurer other = (GaugeHeatFluxMeasurer)o;
		return theUtil.equal(d_gaugeTemp, other.d_gaugeTemp) &&
				theUtil.equal(d_gaugeEmissivity, other.d_gaugeEmissivity);
	}

	/**
	 * Hashes only the superclass part: equal gauges hash alike, and changing the emissivity leaves
	 * the hash unchanged.
	 */
	@Override
	public int hashCode()
	{ return super.hashCode(); }

	// =========================================================================
	// Member Data
	// =========================================================================

	private final UnitDouble d_gaugeTemp;
	private Double d_gaugeEmissivity;

	private static final long serialVersionUID = 1L;
}
