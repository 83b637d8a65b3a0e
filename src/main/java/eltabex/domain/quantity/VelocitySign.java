package eltabex.domain.quantity;

import eltabex.Intl;

/**
 * The sign given to a velocity magnitude output (FDS VELO_INDEX, VEL_T):
 * always positive, or that of one of the velocity components.
 */
public enum VelocitySign {
	/** The magnitude, always positive (VELO_INDEX=0, the default). */
	ALWAYS_POSITIVE("Always Positive"),
	/** Signed as the U (x) component (VELO_INDEX=1). */
	MATCH_U("Match U-Velocity"),
	/** Signed as the V (y) component (VELO_INDEX=2). */
	MATCH_V("Match V-Velocity"),
	/** Signed as the W (z) component (VELO_INDEX=3). */
	MATCH_W("Match W-Velocity");

	/**
	 * The constants are declared in VELO_INDEX order, 0 to 3, so their ordinals match those
	 * indexes.
	 */
	private final String d_desc;

	private VelocitySign(String desc) {
		// The text is translated once, when the enum is loaded.
		d_desc = Intl.intl(desc);
	}

	/** The text the user is shown. */
	@Override
	public String toString() {
		return d_desc;
	}
}
