// Stand-in for Thunderhead's shared library class thunderheadeng.util.DiscreteSignal:
// a signal known at evenly spaced samples.
package thunderheadeng.util;

import java.io.Serializable;

public abstract class DiscreteSignal implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** A new signal of this kind with the given spacing and number of samples. */
	public abstract DiscreteSignal newSignal(double sampleInterval, int numSamples);

	@Override
	public abstract Object clone();

	public abstract int getNumSamples();

	public abstract double getSampleInterval();

	public abstract void setSample(int i, double value);

	public abstract double evaluateSample(int i);

	public abstract double[] toArray();

	/** Samples the signal anew at the given spacing. */
	public abstract void resample(double newSampleInterval);
}
