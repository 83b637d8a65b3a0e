package eltabex.domain.particle;

import java.io.Serializable;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * How a particle's particles are written to the particle output files and
 * how long they live (PART's SAMPLING_FACTOR and AGE). Immutable.
 */
public class Output implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Every how many particles one is written to the output (SAMPLING_FACTOR). */
	public final int d_samplingFactor;
	/** How long a particle lives before it is removed (AGE); null for FDS's (1e5 s). */
	public final UnitDouble d_age;

	/** @param samplingFactor SAMPLING_FACTOR (at least 1) */
	public Output(int samplingFactor) {
		this(samplingFactor, null);
	}

	/**
	 * @param samplingFactor SAMPLING_FACTOR (at least 1)
	 * @param age AGE; null for FDS's
	 */
	public Output(int samplingFactor, UnitDouble age) {
		// Zero and negatives are rejected. 1 writes every particle; 2 writes one in two.
		if (samplingFactor < 1)
			throw new IllegalArgumentException("The sampling factor must be at least 1");
		d_samplingFactor = samplingFactor;
		d_age = age;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Output))
			return false;
		Output other = (Output) o;
		return d_samplingFactor == other.d_samplingFactor && theUtil.equal(d_age, other.d_age);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, with a null age included, so equal outputs hash
		// alike.
		return 31 * d_samplingFactor + theUtil.hashCode(d_age);
	}
}
