// Stand-in for the native 3D renderer bridge: base of the cameras. The
// camera's position, reference point, up vector, clipping planes and zoom are
// kept here and mirrored to the native side; nothing is drawn.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;

public abstract class Camera extends ANativelyMirrored {
	private static final long serialVersionUID = 1L;

	/**
	 * The frustum record of a camera that projects in parallel: the height
	 * of the world the view shows. It is OrthoCamera's, and is used by the
	 * name OrthoCamera.FrustumRecord: a member class declared here is
	 * OrthoCamera's too, and OrthoCamera (a first-commit file) has none of
	 * its own. Kinds of camera with other frusta declare their own
	 * FrustumRecord, which hides this one.
	 */
	public static class FrustumRecord implements Serializable {
		private static final long serialVersionUID = 1L;

		public final double height;

		public FrustumRecord(double height) {
			this.height = height;
		}
	}

	private Point3d d_pos = new Point3d(0, 0, 1);
	private Point3d d_ref = new Point3d();
	private Vector3d d_up = new Vector3d(0, 1, 0);
	private double d_near = 0.1, d_far = 1000;
	private double d_zoom = 1;
	/** The point of the view the zoom is centered on. */
	private Point2d d_zoomLoc = new Point2d();

	private int d_pauseCount = 0;
	private boolean d_updatePending = false;

	protected Camera() {
	}

	protected Camera(Point3d pos, Point3d ref, Vector3d up, double nPlane, double fPlane) {
		d_pos = new Point3d(pos);
		d_ref = new Point3d(ref);
		d_up = new Vector3d(up);
		d_near = nPlane;
		d_far = fPlane;
	}

	@Override
	public void writeNativeData(INativeStream stream) {
		stream.writeDoubles(d_pos.x, d_pos.y, d_pos.z, d_ref.x, d_ref.y, d_ref.z,
				d_up.x, d_up.y, d_up.z, d_near, d_far, d_zoom, d_zoomLoc.x, d_zoomLoc.y);
	}

	/** A new camera of the same kind with the state of this one. */
	public abstract Camera createCopyCam();

	/** Gives this camera the state of the other. */
	protected void setCopyCam(Camera cam) {
		apply(cam.capture());
	}

	/** The state of this camera. */
	public abstract CameraRecord capture();

	/** Takes the state of the record. */
	public void apply(CameraRecord record) {
		pauseUpdates();
		d_pos = new Point3d(record.loc);
		d_ref = new Point3d(record.ref);
		d_up = new Vector3d(record.up);
		d_zoom = record.zoom;
		d_zoomLoc = new Point2d(record.zoomLoc);
		d_near = record.near;
		d_far = record.far;
		markDirty();
		resumeUpdates();
	}

	/** The point of the view plane at the depth of pos that is seen where point is. */
	protected abstract Point3d constrainPointToView(Point3d pos, Point3d point);

	/** The depth buffer value (0 near to 1 far) of a point at the distance in front of the camera. */
	protected abstract double calcScreenZValue(double dist);

	/** The size of the world the view spans. */
	public abstract double getSubjectSize();

	/** The direction the camera looks in, through the point. */
	public abstract Vector3d getViewVector(Point3d pnt);

	/** Tells the native side of a change, or keeps it for resumeUpdates() while paused. */
	protected void markDirty() {
		if (d_pauseCount > 0)
			d_updatePending = true;
		else
			markNativeDirty();
	}

	/** Holds back change notices until the matching resumeUpdates(). */
	public void pauseUpdates() {
		d_pauseCount++;
	}

	public void resumeUpdates() {
		if (d_pauseCount > 0)
			d_pauseCount--;
		if (d_pauseCount == 0 && d_updatePending) {
			d_updatePending = false;
			markNativeDirty();
		}
	}

	public Point3d getPosition() {
		return new Point3d(d_pos);
	}

	public void setPosition(Point3d pos) {
		d_pos = new Point3d(pos);
		markDirty();
	}

	/** The point the camera looks at. */
	public Point3d getReference() {
		return new Point3d(d_ref);
	}

	public void setReference(Point3d ref) {
		d_ref = new Point3d(ref);
		markDirty();
	}

	public Vector3d getUpVector() {
		return new Vector3d(d_up);
	}

	/** From the position to the reference point. */
	public Vector3d getViewVector() {
		Vector3d v = new Vector3d();
		v.sub(d_ref, d_pos);
		return v;
	}

	public double getNearClip() {
		return d_near;
	}

	public double getFarClip() {
		return d_far;
	}

	public double getZoom() {
		return d_zoom;
	}

	public Point2d getZoomLoc() {
		return new Point2d(d_zoomLoc);
	}

	/**
	 * The rotation that takes world directions to the camera's axes: x to the
	 * right of the view, y up, z back toward the viewer.
	 */
	public Matrix3d getLocalTransformLHR() {
		Vector3d back = getViewVector();
		back.negate();
		back.normalize();
		Vector3d right = new Vector3d();
		right.cross(d_up, back);
		right.normalize();
		Vector3d up = new Vector3d();
		up.cross(back, right);

		Matrix3d mat = new Matrix3d();
		mat.setRow(0, right);
		mat.setRow(1, up);
		mat.setRow(2, back);
		return mat;
	}

	/**
	 * Looks at the center of the bounds in direction lookDir, with the up
	 * vector upVec and no zoom. Kinds of camera then fit the view to the
	 * bounds on a surface of the size given.
	 */
	public void reset(Vector3d upVec, Vector3d lookDir, AABox bounds, int width, int height) {
		pauseUpdates();
		Point3d center = new Point3d();
		center.add(bounds.getMin(), bounds.getMax());
		center.scale(0.5);

		Vector3d look = new Vector3d(lookDir);
		look.normalize();
		d_ref = center;
		d_pos = new Point3d();
		d_pos.sub(center, look);
		d_up = new Vector3d(upVec);
		d_up.normalize();
		d_zoom = 1;
		d_zoomLoc = new Point2d();
		markDirty();
		resumeUpdates();
	}

	/** Moves the clipping planes to just enclose the bounds. */
	public void fitClipping(AABox bounds) {
		Point3d min = bounds.getMin(), max = bounds.getMax();
		Vector3d view = getViewVector();
		view.normalize();

		double minDist = Double.MAX_VALUE, maxDist = -Double.MAX_VALUE;
		Vector3d v = new Vector3d();
		for (int i = 0; i < 8; i++) {
			Point3d corner = new Point3d((i & 1) == 0 ? min.x : max.x,
					(i & 2) == 0 ? min.y : max.y,
					(i & 4) == 0 ? min.z : max.z);
			v.sub(corner, d_pos);
			double dist = view.dot(v);
			minDist = Math.min(minDist, dist);
			maxDist = Math.max(maxDist, dist);
		}

		double pad = Math.max((maxDist - minDist) * 0.01, 1e-6);
		d_far = Math.max(maxDist + pad, pad);
		d_near = Math.max(minDist - pad, d_far * 1e-4);
		markDirty();
	}
}
