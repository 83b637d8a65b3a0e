/*
 * Holds samples taken at a fixed interval in a plain array. resample rebuilds the array by holding
 * the previous sample. For example, 4 samples at interval 1.0 resampled to 0.5 give
 * ceil(4*1.0/0.5)=8 samples reading old indices 0,0,1,1,2,2,3,3. Resampling to 2.0 instead gives 2
 * samples from indices 0 and 2.
 */
package thunderheadeng.util;

/** A signal sampled at discrete points but dense across those points */
public class AnalogSignal extends DiscreteSignal {
	private static final long serialVersionUID = -3212429753705173290L;

	private double d_sampleInterval;
	private double[] d_data;
	
	protected AnalogSignal() {}
	
	@Override
	public DiscreteSignal newSignal(double sampInt, int nSamp){
		return new AnalogSignal(sampInt, nSamp);
	}
	
	public AnalogSignal(double sampInt, int nSamp){
		d_sampleInterval = sampInt;
		d_data = new double[nSamp];
	}
	
	public AnalogSignal(double sampInt, double[] data){
		d_sampleInterval = sampInt;
		// The given array is kept, not copied, so later writes to it change this signal.
		d_data = data;
	}
	
	@Override
	public Object clone(){
		AnalogSignal clonedSignal = new AnalogSignal(getSampleInterval(), getNumSamples());
		// The clone gets its own array, so writes to either signal do not affect the other.
		System.arraycopy(d_data, 0, clonedSignal.d_data, 0, d_data.length);
		return clonedSignal;
	}
	
	@Override
	public int getNumSamples(){
		return d_data.length;
	}
	
	@Override
	public double getSampleInterval(){
		return d_sampleInterval;
	}
	
	@Override
	public void setSample(int i, double val){
		d_data[i] = val;
	}
	
	@Override
	public double evaluateSample(int i){
		return d_data[i];
	}
	
	@Override
	public double[] toArray(){
		// Returns the backing array itself.
		return d_data;
	}
	
	@Override
	public void resample(double newSampleInterval){
		// Only an exactly equal interval skips the rebuild.
		if(newSampleInterval == d_sampleInterval) return;
		
		final int newNumSamples = (int)Math.ceil(getNumSamples() * d_sampleInterval / newSampleInterval);
		double[] newData = new double[newNumSamples];
		for(int i = 0; i<newNumSamples; i++){
			newData[i] = evaluateSample((int)Math.floor(i * newSampleInterval / d_sampleInterval));
		}
		
		d_sampleInterval = newSampleInterval;
		d_data = newData;
	}
}
