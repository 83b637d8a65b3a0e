package eltabex.domain.boundcond.surf;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * A heater/cooler surface: a wall held at a fixed temperature (FDS's
 * TMP_FRONT), or an adiabatic one, through which no heat passes (FDS's
 * ADIABATIC=.TRUE.).
 */
public class ConstantTempSurfDesc implements ISurfDesc {
	private static final long serialVersionUID = 1L;

	/** The temperature the surface is held at; null when it is adiabatic. */
	private final UnitDouble d_frontTemp;

	/**
	 * @param frontTemp the temperature the surface is held at; null for an
	 *        adiabatic surface
	 */
	public ConstantTempSurfDesc(UnitDouble frontTemp) {
		d_frontTemp = frontTemp;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o == null || o.getClass() != getClass())
			return false;
		return theUtil.equal(d_frontTemp, ((ConstantTempSurfDesc) o).d_frontTemp);
	}

	@Override
	public int hashCode() {
		return 31 * ConstantTempSurfDesc.class.getName().hashCode() + theUtil.hashCode(d_frontTemp);
	}
}
