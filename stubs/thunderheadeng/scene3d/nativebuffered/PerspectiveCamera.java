// Stand-in for Thunderhead's shared library class thunderheadeng.scene3d.nativebuffered.PerspectiveCamera:
// a camera that projects in perspective, through a frustum of the vertical
// field of view it keeps (mirrored to the native side like the others;
// nothing is drawn). Its frustum record (in a CameraRecord) is
// PerspectiveCamera.FrustumRecord.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.io.nativexfer.INativeStream;

public class PerspectiveCamera extends Camera {
	private static final long serialVersionUID = 1L;

	/** The frustum record of a perspective camera: its vertical field of view. */
	public static class FrustumRecord implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The angle between the top and bottom of the view (radians). */
		public final double fov;

		public FrustumRecord(double fov) {
			this.fov = fov;
		}
	}

	private double d_fov;

	private PerspectiveCamera() {
		// used for createCopyCam()
	}

	/** @param fov the vertical field of view (radians) */
	public PerspectiveCamera(Point3d pos, Point3d ref, Vector3d up, double nPlane, double fPlane, double fov) {
		super(pos, ref, up, nPlane, fPlane);
		d_fov = fov;

		nativeConstructed(PerspectiveCamera.class);
	}

	@Override
	public void writeNativeData(INativeStream stream) {
		super.writeNativeData(stream);
		stream.writeDouble(d_fov);
	}

	@Override
	public Class<?> resolveNativeClass() {
		return PerspectiveCamera.class;
	}

	@Override
	public Camera createCopyCam() {
		PerspectiveCamera cam = new PerspectiveCamera();
		cam.setCopyCam(this);
		return cam;
	}

	@Override
	public CameraRecord capture() {
		return new CameraRecord(getPosition(), getReference(), getUpVector(), getZoom(), getZoomLoc(),
				getNearClip(), getFarClip(), new FrustumRecord(d_fov));
	}

	@Override
	public void apply(CameraRecord record) {
		pauseUpdates();
		super.apply(record);
		if (record.frustum instanceof FrustumRecord)
			d_fov = ((FrustumRecord) record.frustum).fov;
		markDirty();
		resumeUpdates();
	}

	/** The point on the line of sight through point, at the depth of pos. */
	@Override
	protected Point3d constrainPointToView(Point3d pos, Point3d point) {
		Point3d camPos = getPosition();
		Vector3d view = getViewVector();
		view.normalize();

		Vector3d toPos = new Vector3d();
		toPos.sub(pos, camPos);
		Vector3d ray = new Vector3d();
		ray.sub(point, camPos);

		double rayDepth = view.dot(ray);
		if (Math.abs(rayDepth) < 1e-12)
			return new Point3d(point);

		Point3d ret = new Point3d(ray);
		ret.scale(view.dot(toPos) / rayDepth);
		ret.add(camPos);
		return ret;
	}

	/** The perspective depth: 0 at the near plane, 1 at the far one. */
	@Override
	protected double calcScreenZValue(double dist) {
		double n = getNearClip(), f = getFarClip();
		double ndc = (f + n) / (f - n) - 2 * f * n / ((f - n) * dist);
		return ndc * 0.5 + 0.5;
	}

	/**
	 * Looks at the bounds along lookDir from far enough away that all of
	 * them is seen on a surface of the size given (the sphere around them
	 * fits the narrower of the vertical and horizontal fields of view), with
	 * the clipping planes around them.
	 */
	@Override
	public void reset(Vector3d upVec, Vector3d lookDir, AABox bounds, int width, int height) {
		pauseUpdates();
		super.reset(upVec, lookDir, bounds, width, height);
		double aspect = height > 0 ? (double) width / height : 1;
		double half = Math.min(d_fov, 2 * Math.atan(Math.tan(d_fov / 2) * aspect)) / 2;
		double radius = Math.max(bounds.getMin().distance(bounds.getMax()) / 2, 1e-6);

		Vector3d look = new Vector3d(lookDir);
		look.normalize();
		Point3d ref = getReference();
		Point3d pos = new Point3d();
		pos.scaleAdd(-radius / Math.sin(half), look, ref);
		setPosition(pos);
		fitClipping(bounds);
		resumeUpdates();
	}

	/** The height of the view at the reference point. */
	@Override
	public double getSubjectSize() {
		return 2 * getViewVector().length() * Math.tan(d_fov / 2);
	}

	/** From the camera to the point: each point is seen along its own line. */
	@Override
	public Vector3d getViewVector(Point3d pnt) {
		Vector3d v = new Vector3d();
		v.sub(pnt, getPosition());
		return v;
	}
}
