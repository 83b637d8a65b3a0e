package eltabex.domain.boundcond.surf;

/**
 * The surfaces every model has, named as FDS knows them (FDS defines INERT,
 * OPEN, MIRROR, PERIODIC and HVAC itself; ADIABATIC is an inert surface that
 * no heat passes through).
 */
public enum PredefSurf {
	/**
	 * Declaration order fixes ordinal() and values(); reordering changes both.
	 */
	INERT,
	ADIABATIC,
	OPEN,
	MIRROR,
	PERIODIC,
	HVAC
}
