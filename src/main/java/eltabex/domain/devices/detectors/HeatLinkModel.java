package eltabex.domain.devices.detectors;

import org.jscience.physics.units.SI;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.devices.IDeviceModel;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * The link of heat detectors (an FDS PROP with QUANTITY='LINK TEMPERATURE'):
 * its response time index (RTI), the temperature at which it activates
 * (ACTIVATION_TEMPERATURE) and its starting temperature
 * (INITIAL_TEMPERATURE; null for the ambient temperature).
 */
public class HeatLinkModel extends NamedPyroObject implements IDeviceModel
{
	/** A link with an RTI of 132 (m&middot;s)&frac12; activating at 74 &deg;C. */
	public HeatLinkModel(String name)
	{
		// No initial temperature, so the link starts at the ambient temperature.
		this(name, new UnitDouble(132d, SIUS.getInstance().getRtiUnit()), null,
				new UnitDouble(74d, SI.CELSIUS));
	}

	/**
	 * @param rti RTI
	 * @param initialTemp INITIAL_TEMPERATURE, or null for the ambient temperature
	 * @param activationTemp ACTIVATION_TEMPERATURE
	 */
	public HeatLinkModel(String name, UnitDouble rti, UnitDouble initialTemp, UnitDouble activationTemp)
	{
		super(name);
		d_rti = rti;
		d_initTemp = initialTemp;
		d_activationTemp = activationTemp;
		// Starts with no custom parameters of its own.
		d_customProps = CustomFDSProps.EMPTY;
	}

	/**
	 * The record type key is ignored: the model is written as one PROP record only.
	 */
	@Override
	public CustomFDSProps getCustomFDSProps(String gkey)
	{ return d_customProps; }

	@Override
	public void setCustomFDSProps(String gkey, CustomFDSProps props)
	{
		d_customProps = props;
		changedEvt();
	}

	/** A description the user keeps with the link (written as the PROP's FYI). */
	public String getFYI()
	{ return d_fyi == null ? "" : d_fyi; }

	public void setFYI(String msg)
	{
		d_fyi = msg;
		changedEvt();
	}

	public UnitDouble getRti()
	{ return d_rti; }

	public void setRti(UnitDouble rti)
	{
		d_rti = rti;
		changedEvt();
	}

	/** INITIAL_TEMPERATURE, or null for the ambient temperature. */
	public UnitDouble getInitialTemp()
	{ return d_initTemp; }

	public void setInitialTemp(UnitDouble initialTemp)
	{
		d_initTemp = initialTemp;
		changedEvt();
	}

	public UnitDouble getActivationTemp()
	{ return d_activationTemp; }

	public void setActivationTemp(UnitDouble activationTemp)
	{
		d_activationTemp = activationTemp;
		changedEvt();
	}

	/** Equal to a link of the same name and properties. */
	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!super.equals(o))
			return false;
		HeatLinkModel other = (HeatLinkModel)o;
		// The RTI and activation temperature must not be null; the initial temperature may be.
		return d_rti.equals(other.d_rti) &&
				d_activationTemp.equals(other.d_activationTemp) &&
				theUtil.equal(d_initTemp, other.d_initTemp) &&
				d_customProps.equals(other.d_customProps);
	}

	/**
	 * Properties that can be set after creation are left out of the hash.
	 */
	@Override
	public int hashCode()
	{ return super.hashCode(); }

	// =========================================================================
	// Member Data
	// =========================================================================

	private UnitDouble d_rti;
	private UnitDouble d_initTemp;
	private UnitDouble d_activationTemp;
	private String d_fyi;
	private CustomFDSProps d_customProps;

	private static final long serialVersionUID = 1L;
}
