/*
 * Holds a uniformly sampled signal as a double array plus the time spacing between samples, and
 * supplies copying, indexed reading and writing, and resampling over it. Resampling replaces the
 * array and the interval together, so an array obtained earlier from toArray no longer tracks the
 * signal.
 */
package eltabex.legacy_2006_2.thunderheadeng.util;

public class AnalogSignal extends DiscreteSignal {
    
    private static final long serialVersionUID = -3655710375763244224L;
    
    private double d_sampleInterval;
    
    private double[] d_data;
    
    
    protected AnalogSignal() {}
    
    public DiscreteSignal newSignal(double sampleInterval, int numSamples) {
        return new AnalogSignal(sampleInterval, numSamples);
    }
    
    
    public AnalogSignal(double sampleInterval, int numSamples) {
        d_sampleInterval = sampleInterval;
        d_data = new double[numSamples];
    }
    
    /**
     * Keeps the given array itself, so later writes through either the caller's reference or
     * setSample are seen by both.
     */
    public AnalogSignal(double sampleInterval, double[] data) {
        d_sampleInterval = sampleInterval;
        d_data = data;
    }
    
    /**
     * Builds a fresh AnalogSignal and copies the samples into its own array, so the copy shares no
     * storage with this signal.
     */
    public Object clone() {
        AnalogSignal analogSignal = new AnalogSignal(getSampleInterval(),
                                                     getNumSamples());
        System.arraycopy(d_data, 0, analogSignal.d_data, 0, d_data.length);
        return analogSignal;
    }
    
    public int getNumSamples() {
        return d_data.length;
    }

    public double getSampleInterval() {
        return d_sampleInterval;
    }
    
    public void setSample(int index, double value) {
        d_data[index] = value;
    }
    
    public double evaluateSample(int index) {
        return d_data[index];
    }
    
    /**
     * Returns the backing array itself, so writes to it change the signal.
     */
    public double[] toArray() {
        return d_data;
    }
    
    /**
     * Keeps the total duration and rounds the new count up: 4 samples at interval 1.0 resampled to
     * 0.5 give ceil(4.0 / 0.5) = 8 samples.
     */
    public void resample(double sampleInterval) {
        if (sampleInterval == d_sampleInterval) {
            return;
        }
        
        //
        // resample this signal
        //
        int newNumSamples =
            (int) Math.ceil(((double) getNumSamples() * d_sampleInterval) / sampleInterval);
        double[] signal = new double[newNumSamples];
        for (int i = 0; i < signal.length; i++) {
            // Each new sample copies the old sample at or just before its time, with no
            // interpolation: for i = 3 at new interval 0.5 and old 1.0, floor(1.5) = 1 picks old
            // sample 1.
            signal[i] = evaluateSample((int) Math.floor(((double) i * sampleInterval) / d_sampleInterval));
        }
        d_sampleInterval = sampleInterval;
        d_data = signal;
    }
    
}
