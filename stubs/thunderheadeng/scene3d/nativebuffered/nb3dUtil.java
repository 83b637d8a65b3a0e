// Stand-in for the native 3D renderer bridge: helpers that write matrices and
// colors to a native stream; nothing is drawn.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Matrix4d;

import thunderheadeng.io.nativexfer.INativeStream;

public final class nb3dUtil {
	private nb3dUtil() {
	}

	/** Writes the 16 elements of the matrix, row by row. */
	public static void write(INativeStream stream, Matrix4d mat) {
		stream.writeDoubles(mat.m00, mat.m01, mat.m02, mat.m03,
				mat.m10, mat.m11, mat.m12, mat.m13,
				mat.m20, mat.m21, mat.m22, mat.m23,
				mat.m30, mat.m31, mat.m32, mat.m33);
	}

	/** Writes the RGBA components of the color, using comps (4 long) as scratch. */
	public static void writeFloats(INativeStream stream, Color color, float[] comps) {
		stream.writeFloats(color.getComponents(comps));
	}
}
