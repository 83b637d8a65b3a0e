// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.objs.ICurve:
// a curve primitive.
package thunderheadeng.geometry.objs;

public interface ICurve extends IPrimitive {
	/** The curve as a segment list mesh, off the curve by no more than the error. */
	Mesh getSegments(double error);

	@Override
	default int getNumPrims(int maxType) {
		return (maxType & 2) != 0 ? 1 : 0;
	}
}
