package eltabex.domain.boundcond.surf;

/**
 * An exhaust vent: a surface through which a fan draws a flow out of the
 * model. Its flow ({@link AirFlow}) gives how much goes out, as a positive
 * normal velocity, volume flow or total mass flux (FDS's sign for leaving
 * the model), or as species mass fluxes drawn out (given to FDS negated); its
 * temperature regulation holds the front of the vent. Immutable but for its
 * parts following the model objects they refer to.
 */
public class InFlowSurfDesc extends APartsSurfDesc
{
	private static final long serialVersionUID = 1L;

	/** The flow drawn out. */
	public final AirFlow d_airFlow;
	/** How the front of the vent is held. */
	public final TempRegulation d_temperature;

	/**
	 * @param airFlow the flow drawn out (positive out of the model)
	 * @param temperature the temperature regulation of the front
	 * @throws IllegalArgumentException when the flow is a negative total
	 *         mass flux
	 */
	public InFlowSurfDesc(AirFlow airFlow, TempRegulation temperature)
	{
		// Neither part has a default, so both must be given.
		if(airFlow == null || temperature == null)
			throw new IllegalArgumentException("An exhaust needs its flow and temperature regulation");
		// Only a total mass flux has its sign checked here; the other kinds of rate are taken as
		// they are.
		if(airFlow.d_rate instanceof AirFlow.TotalMassFlux
				&& ((AirFlow.TotalMassFlux)airFlow.d_rate).val.getValueNoUnit() < 0)
			throw new IllegalArgumentException("An exhaust cannot have a negative total mass flux");
		d_airFlow = airFlow;
		d_temperature = temperature;
	}

	@Override
	Object[] getParts()
	{ return new Object[] { d_airFlow.d_rate.specInj }; }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!(o instanceof InFlowSurfDesc))
			return false;
		InFlowSurfDesc other = (InFlowSurfDesc)o;
		return d_airFlow.equals(other.d_airFlow) && d_temperature.equals(other.d_temperature);
	}

	@Override
	public int hashCode()
	{ return 31 * d_airFlow.hashCode() + d_temperature.hashCode(); }
}
