// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.objs.IFace:
// a face (surface) primitive.
package thunderheadeng.geometry.objs;

public interface IFace extends IPrimitive {
	/** The face as a triangle list mesh, off the face by no more than the error. */
	Mesh triangulate(double error);

	@Override
	default int getNumPrims(int maxType) {
		return (maxType & 1) != 0 ? 1 : 0;
	}
}
