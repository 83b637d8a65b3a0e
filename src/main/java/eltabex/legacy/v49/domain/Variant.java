package eltabex.legacy.v49.domain;

import java.io.ObjectStreamException;
import java.io.Serializable;

import eltabex.domain.ramp.Ramp;

import thunderheadeng.units.UnitDouble;

/**
 * A value that is FDS's default, a constant or a ramp, in model files before
 * version 50 (old "eltabex.domain.Variant"): the base class held the default,
 * its kinds {@link UnitDoubleVar} and {@link RampVar} a constant and a ramp.
 * Only read: each turns into today's {@link eltabex.domain.variant.Variant}
 * of the same meaning.
 */
public class Variant implements Serializable {
	/**
	 * The value stays 1L, or the old streams of this class can no longer be read.
	 */
	static final long serialVersionUID = 1L;

	/** FDS's default. */
	protected Object readResolve() throws ObjectStreamException {
		// Each object read is replaced by the value returned here, so no legacy Variant outlives
		// reading.
		return eltabex.domain.variant.Variant.def();
	}

	/** A constant value. */
	public static class UnitDoubleVar extends Variant {
		static final long serialVersionUID = 1L;

		private UnitDouble d_val;

		/** The constant; FDS's default where the file holds none. */
		@Override
		protected Object readResolve() throws ObjectStreamException {
			// A constant missing from the file reads as FDS's default, not as a null constant.
			return d_val == null ? eltabex.domain.variant.Variant.def()
					: eltabex.domain.variant.Variant.constant(d_val);
		}
	}

	/** A value given by a ramp. */
	public static class RampVar extends Variant {
		static final long serialVersionUID = 1L;

		private Ramp d_ramp;

		/** The ramp; FDS's default where the file holds none. */
		@Override
		protected Object readResolve() throws ObjectStreamException {
			// A missing ramp likewise reads as FDS's default.
			return d_ramp == null ? eltabex.domain.variant.Variant.def()
					: eltabex.domain.variant.Variant.ramp(d_ramp);
		}
	}
}
