// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.transform.TransformUtil:
// common transforms.
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

public final class TransformUtil {
	private TransformUtil() {
	}

	public static final ITransform IDENTITY = translate(0, 0, 0);

	/** The translation by (x, y, z). */
	public static ITransform translate(double x, double y, double z) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(x, y, z));
		return new TransformInfo(m);
	}
}
