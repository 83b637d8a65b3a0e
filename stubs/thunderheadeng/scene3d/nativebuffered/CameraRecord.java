// Stand-in for the native 3D renderer bridge: the saved state of a camera
// (see Camera.capture() and apply()); nothing is drawn. What the kind of
// camera adds is its frustum record: an OrthoCamera's is
// OrthoCamera.FrustumRecord (its world height, also given as extra).
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class CameraRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Point3d loc, ref;
	public final Vector3d up;
	public final double zoom;
	public final Point2d zoomLoc;
	public final double near, far;
	/** The frustum record of the kind of camera (OrthoCamera.FrustumRecord, ...). */
	public final Serializable frustum;
	/** An OrthoCamera's world height (0 for other kinds). */
	public final double extra;

	/** The record of a camera with the frustum record of its kind. */
	public CameraRecord(Point3d loc, Point3d ref, Vector3d up, double zoom, Point2d zoomLoc,
			double near, double far, Serializable frustum) {
		this.loc = new Point3d(loc);
		this.ref = new Point3d(ref);
		this.up = new Vector3d(up);
		this.zoom = zoom;
		this.zoomLoc = new Point2d(zoomLoc);
		this.near = near;
		this.far = far;
		this.frustum = frustum;
		this.extra = frustum instanceof OrthoCamera.FrustumRecord
				? ((OrthoCamera.FrustumRecord) frustum).height
				: 0;
	}

	/** The record of an OrthoCamera of the world height. */
	public CameraRecord(Point3d loc, Point3d ref, Vector3d up, double zoom, Point2d zoomLoc,
			double near, double far, double extra) {
		this(loc, ref, up, zoom, zoomLoc, near, far, new OrthoCamera.FrustumRecord(extra));
	}
}
