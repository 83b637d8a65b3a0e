package eltabex.legacy.v76.domain.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.units.UnitDouble;

/**
 * The fire spread of a vent in model files before version 77 (old
 * "eltabex.domain.geom.FireSpread"): a fire spreading over the vent at a rate
 * (FDS SPREAD_RATE) from a point (XYZ). Only read; the legacy {@link Vent}
 * and its VentGeom hand its rate and point to today's vent.
 */
public class FireSpread implements Serializable {
	/**
	 * The value stays 1L so that the old streams, which record it, still read. The fields keep
	 * their stored names.
	 */
	static final long serialVersionUID = 1L;

	/** The rate at which the fire spreads. */
	UnitDouble d_spreadRate;

	/** The point the fire spreads from, in metres. */
	Point3d d_source;
}
