// Stand-in for the native 3D renderer bridge: the saved state of a camera
// (see Camera.capture() and apply()); nothing is drawn.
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
	/** What the kind of camera adds (an OrthoCamera: its world height). */
	public final double extra;

	public CameraRecord(Point3d loc, Point3d ref, Vector3d up, double zoom, Point2d zoomLoc,
			double near, double far, double extra) {
		this.loc = new Point3d(loc);
		this.ref = new Point3d(ref);
		this.up = new Vector3d(up);
		this.zoom = zoom;
		this.zoomLoc = new Point2d(zoomLoc);
		this.near = near;
		this.far = far;
		this.extra = extra;
	}
}
