// Stand-in for Thunderhead's shared library class thunderheadeng.scene3d.nativebuffered.View:
// a camera looking at the scenes of a render surface of a size in pixels.
// The native renderer draws the view; here the view does the maths that
// picking needs in its place: the ray through a pixel, the pixel where a
// point is seen, the size of a pixel at a point, and where a ray meets a box.
// Pixels count x to the right and y down from the surface's top left corner.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

public class View implements Serializable {
	private static final long serialVersionUID = 1L;

	private Camera d_camera;
	private int d_width = 1, d_height = 1;

	public View(Camera camera) {
		d_camera = camera;
	}

	public Camera getCamera() {
		return d_camera;
	}

	public void setCamera(Camera camera) {
		d_camera = camera;
	}

	/** The size of the surface the view fills, in pixels (at least 1 by 1). */
	public void setSize(int width, int height) {
		d_width = Math.max(1, width);
		d_height = Math.max(1, height);
	}

	public int getWidth() {
		return d_width;
	}

	public int getHeight() {
		return d_height;
	}

	/** The unit direction the camera looks in. */
	private Vector3d viewDir() {
		Vector3d dir = d_camera.getViewVector();
		dir.normalize();
		return dir;
	}

	/**
	 * The height of the world a pixel row spans at depth 1 in front of a
	 * perspective camera (it grows with the depth), or at any depth in front
	 * of an OrthoCamera.
	 */
	private double worldPerPixel() {
		double zoom = d_camera.getZoom() > 0 ? d_camera.getZoom() : 1;
		if (d_camera instanceof OrthoCamera)
			return d_camera.getSubjectSize() / zoom / d_height;
		// the subject size is the view's height at the reference point
		return d_camera.getSubjectSize() / d_camera.getViewVector().length() / zoom / d_height;
	}

	/**
	 * The ray through the pixel: where it starts (the camera's position, or
	 * for an OrthoCamera the point of its plane seen at the pixel) and its
	 * unit direction.
	 */
	public void getPickRay(double x, double y, Point3d start, Vector3d dir) {
		Matrix3d frame = d_camera.getLocalTransformLHR();
		Vector3d right = new Vector3d(), up = new Vector3d();
		frame.getRow(0, right);
		frame.getRow(1, up);
		double unit = worldPerPixel();
		double dx = (x - d_width / 2.0) * unit, dy = (d_height / 2.0 - y) * unit;

		Point3d pos = d_camera.getPosition();
		if (d_camera instanceof OrthoCamera) {
			start.set(pos);
			start.scaleAdd(dx, right, start);
			start.scaleAdd(dy, up, start);
			dir.set(viewDir());
		} else {
			start.set(pos);
			dir.set(viewDir());
			dir.scaleAdd(dx, right, dir);
			dir.scaleAdd(dy, up, dir);
			dir.normalize();
		}
	}

	/**
	 * Where the point is seen: x and y are its pixel, z its depth in front of
	 * the camera (along the direction it looks in). Null for a point behind a
	 * perspective camera, which it doesn't see.
	 */
	public Point3d project(Point3d pt) {
		Matrix3d frame = d_camera.getLocalTransformLHR();
		Vector3d right = new Vector3d(), up = new Vector3d();
		frame.getRow(0, right);
		frame.getRow(1, up);
		Vector3d v = new Vector3d();
		v.sub(pt, d_camera.getPosition());
		double depth = viewDir().dot(v);

		double unit = worldPerPixel();
		if (!(d_camera instanceof OrthoCamera)) {
			if (depth <= 1e-12)
				return null;
			unit *= depth;
		}
		return new Point3d(d_width / 2.0 + right.dot(v) / unit, d_height / 2.0 - up.dot(v) / unit, depth);
	}

	/** The length in the world of a pixel seen at the point. */
	public double getPixelSize(Point3d pt) {
		double unit = worldPerPixel();
		if (d_camera instanceof OrthoCamera)
			return unit;
		Vector3d v = new Vector3d();
		v.sub(pt, d_camera.getPosition());
		return unit * Math.max(viewDir().dot(v), 1e-12);
	}

	/**
	 * How far along the ray (from start, in lengths of dir) it enters the box
	 * grown by pad on every side; 0 when it starts inside; NaN when it
	 * misses it or the box lies behind the start.
	 */
	public static double intersectRay(AABox box, Point3d start, Vector3d dir, double pad) {
		Point3d min = box.getMin(), max = box.getMax();
		if (min.x > max.x)
			return Double.NaN; // an empty box
		double[] o = { start.x, start.y, start.z }, d = { dir.x, dir.y, dir.z };
		double[] lo = { min.x - pad, min.y - pad, min.z - pad }, hi = { max.x + pad, max.y + pad, max.z + pad };
		double tIn = 0, tOut = Double.POSITIVE_INFINITY;
		for (int i = 0; i < 3; i++) {
			if (d[i] == 0) {
				// runs along the slab: it must lie between its planes
				if (o[i] < lo[i] || o[i] > hi[i])
					return Double.NaN;
				continue;
			}
			double t1 = (lo[i] - o[i]) / d[i], t2 = (hi[i] - o[i]) / d[i];
			tIn = Math.max(tIn, Math.min(t1, t2));
			tOut = Math.min(tOut, Math.max(t1, t2));
			if (tIn > tOut)
				return Double.NaN;
		}
		return tIn;
	}

	/**
	 * The test of a pick along the ray: boxes that the ray misses (grown by
	 * pad) are OUTSIDE, the others INTERSECTS.
	 */
	public static ITest<AABox> rayTest(final Point3d start, final Vector3d dir, final double pad) {
		return box -> Double.isNaN(intersectRay(box, start, dir, pad)) ? Containment.OUTSIDE : Containment.INTERSECTS;
	}
}
