package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * The thermal boundary condition at the front of a surface (the side facing
 * the gas):
 * <ul>
 * <li>{@link Type#DEFAULT}: FDS's own, given by the surface's other
 * parameters: the front temperature follows the heat conducted into the layers
 * of a layered surface (thermally thick), and is the ambient temperature on a
 * surface without layers;</li>
 * <li>{@link Type#TEMPERATURE}: the front is held at a temperature (TMP_FRONT),
 * reached over time by TAU_T or RAMP_T; on a supply, the temperature of the
 * air supplied;</li>
 * <li>{@link Type#HEAT_FLUX}: a heat flux is imposed at the front, the net
 * (convective and radiative) one (NET_HEAT_FLUX) or the convective one only
 * (CONVECTIVE_HEAT_FLUX), reached over time by TAU_Q or RAMP_Q. No net heat
 * flux at all is an adiabatic surface (FDS's ADIABATIC=.TRUE.).</li>
 * </ul>
 * Each may give the emissivity of the front (EMISSIVITY). Immutable.
 */
public class TempRegulation implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** What holds the front. */
	public static enum Type
	{
		/** Nothing but the surface itself: heat conduction into its layers, or the ambient temperature. */
		DEFAULT,
		/** A temperature (TMP_FRONT, TAU_T, RAMP_T). */
		TEMPERATURE,
		/** A heat flux (NET_HEAT_FLUX or CONVECTIVE_HEAT_FLUX, TAU_Q, RAMP_Q). */
		HEAT_FLUX
	}

	/** What holds the front. */
	public final Type d_type;
	/**
	 * The temperature (TEMPERATURE) or heat flux (HEAT_FLUX, with FDS's sign
	 * convention) and how it is reached over time; null for DEFAULT.
	 */
	public final TimeBasedValue<UnitDouble> d_value;
	/**
	 * For HEAT_FLUX: whether the flux is the convective one only
	 * (CONVECTIVE_HEAT_FLUX) rather than the net one (NET_HEAT_FLUX).
	 */
	public final boolean d_convective;
	/** The emissivity of the front (EMISSIVITY); null for FDS's (0.9, or that of the materials). */
	public final Double d_emissivity;

	/**
	 * @param type what holds the front
	 * @param value the temperature or heat flux and its time function; not
	 *        given (null) for DEFAULT
	 * @param convective for HEAT_FLUX, whether the flux is the convective
	 *        one; false otherwise
	 * @param emissivity EMISSIVITY (0 to 1); null for FDS's
	 * @throws IllegalArgumentException when the value doesn't fit the type,
	 *         or the emissivity is out of range
	 */
	public TempRegulation(Type type, TimeBasedValue<UnitDouble> value, boolean convective, Double emissivity)
	{
		// DEFAULT carries no value, since FDS itself gives the front.
		if(type == Type.DEFAULT)
		{
			if(value != null)
				throw new IllegalArgumentException("The default regulation holds no value");
		}
		else
		{
			// The unit type the value must be compatible with: 1 for TEMPERATURE and 22 for
			// HEAT_FLUX. newAdiabaticTR makes its zero flux in type 22.
			int unitType = type == Type.TEMPERATURE ? 1 : 22;
			// A null value, or one with no number, fails like a wrong unit. So d_value and
			// d_value.val are non-null for every type but DEFAULT.
			if(value == null || value.val == null || !value.val.isCompatible(SIUS.unit(unitType)))
				throw new IllegalArgumentException("Not a " + type + ": " + value);
		}
		// The convective flag means something only for HEAT_FLUX. Rejecting it elsewhere keeps
		// equals from telling apart regulations that differ only by it.
		if(convective && type != Type.HEAT_FLUX)
			throw new IllegalArgumentException("Only a heat flux is convective");
		// Written as a negated range so that NaN, which fails every comparison, is rejected too. 0
		// and 1 themselves are allowed.
		if(emissivity != null && !(emissivity >= 0 && emissivity <= 1))
			throw new IllegalArgumentException("Bad emissivity: " + emissivity);
		d_type = type;
		d_value = value;
		d_convective = convective;
		d_emissivity = emissivity;
	}

	/** The front as FDS leaves it: conduction into the layers, or the ambient temperature. */
	public static TempRegulation newDefault()
	{ return new TempRegulation(Type.DEFAULT, null, false, null); }

	/**
	 * The regulation surfaces held when none was set, in the versions before
	 * 56 that kept one on burners: FDS's own (see {@link #newDefault()}). A
	 * burner's vestigial regulation equal to it needs no migration.
	 */
	public static TempRegulation legacyDefaultTR()
	{ return newDefault(); }

	/**
	 * No heat flux into the front: no net one (ADIABATIC=.TRUE.), or, when
	 * convective, no convective one (CONVECTIVE_HEAT_FLUX=0).
	 *
	 * @param emissivity EMISSIVITY; null for FDS's
	 */
	public static TempRegulation newAdiabaticTR(Double emissivity, boolean convective)
	{
		// Zero in the heat-flux unit with the default time function: exactly what isAdiabatic()
		// checks. The result is adiabatic unless convective.
		TimeBasedValue<UnitDouble> none = new TimeBasedValue<UnitDouble>(SIUS.newud(0, 22), TimeFunction.newDefault());
		return new TempRegulation(Type.HEAT_FLUX, none, convective, emissivity);
	}

	/** Whether no net heat flux passes the front: FDS's ADIABATIC=.TRUE. */
	public boolean isAdiabatic()
	{
		// d_value can't be null here, because the type is HEAT_FLUX. A zero flux on a ramp, or a
		// convective zero flux, is not adiabatic.
		return d_type == Type.HEAT_FLUX && !d_convective && d_value.val.getValueNoUnit() == 0
				&& d_value.func.equals(TimeFunction.newDefault());
	}

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!(o instanceof TempRegulation))
			return false;
		TempRegulation other = (TempRegulation)o;
		// theUtil.equal for the fields that may be null: the value of DEFAULT and the emissivity.
		return d_type == other.d_type && theUtil.equal(d_value, other.d_value) && d_convective == other.d_convective
				&& theUtil.equal(d_emissivity, other.d_emissivity);
	}

	@Override
	public int hashCode()
	{
		// Combines the same four fields as equals, so equal regulations hash alike.
		int h = d_type.hashCode() * 31 + theUtil.hashCode(d_value);
		h = h * 31 + (d_convective ? 1 : 0);
		return h * 31 + theUtil.hashCode(d_emissivity);
	}

	@Override
	public String toString()
	{ return d_type + (d_convective ? " (convective) " : " ") + d_value + " e=" + d_emissivity; }
}
