package eltabex.domain.boundcond.surf;

import thunderheadeng.util.theUtil;

public class SurfaceUtil 
{
	// =========================================================================
	// SurfDesc equality comparison
	// =========================================================================
	
	/**
	 * Compares two surf descriptions such that if one is an instance of
	 * {@link ConstantTempSurfDesc} with an identically-valued delegate to
	 * "adiabatic" and the other is an Adiabatic, they are considered
	 * equal
	 */
	public static boolean surfDescEquals(ISurfDesc a, ISurfDesc b)
	{
		// Adiabatic matches another Adiabatic or its constant-temperature equivalent. The check
		// runs from either side, so the order of the arguments does not matter.
		if(a instanceof SurfDescStatic.Adiabatic)
			return b instanceof SurfDescStatic.Adiabatic || isAdiabaticEquiv(b);
		if(b instanceof SurfDescStatic.Adiabatic)
			return isAdiabaticEquiv(a);
		return theUtil.equal(a, b);
	}
	
	public static boolean isAdiabaticEquiv(ISurfDesc desc)
	{
		if(desc == null)
			return false;
		// Only a ConstantTempSurfDesc can stand in for Adiabatic, and only when it equals the
		// non-static representation.
		if(!(desc instanceof ConstantTempSurfDesc))
			return false;
		return desc.equals(SurfDescStatic.Adiabatic.getNonStaticRep());
	}
}
