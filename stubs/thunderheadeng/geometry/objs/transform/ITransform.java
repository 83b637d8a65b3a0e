// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.objs.transform.ITransform:
// the transform a geometry node applies to its geometry and children.
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

public interface ITransform extends Serializable {
	/** The transform as a matrix. */
	TransformInfo getInfo();
}
