/*
 * Orthographic camera that adds a world height to the Camera state. The height is written after
 * the base camera data and is also reported as the subject size. reset fits the camera to a box:
 * it projects the eight corners into view space, picks a height from the box and screen aspect
 * ratios, and places the eye back along the view direction from the box centre. capture and apply
 * carry the height in the record's extra slot.
 */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.io.nativexfer.INativeStream;

public class OrthoCamera extends Camera {
	private static final long serialVersionUID = -7514484926758313826L;
	
	private double d_height;
	
	private OrthoCamera() {
		// used for createCopyCam()
	}
	
	public OrthoCamera(Point3d pos, Point3d ref, Vector3d up, double nPlane, double fPlane, double height) {
		super(pos, ref, up, nPlane, fPlane);
		d_height = height;
		
		nativeConstructed(OrthoCamera.class);
	}
	
	@Override
	public void writeNativeData(INativeStream stream) {
		super.writeNativeData(stream);
		stream.writeDouble(d_height);
	}
	
	@Override
	public Class resolveNativeClass() {
		return OrthoCamera.class;
	}
	
	@Override
	public Camera createCopyCam() {
		OrthoCamera cam = new OrthoCamera();
		cam.setCopyCam(this);
		
		return cam;
	}
	
	public void setWorldHeight(double height) {
		d_height = height;
		markDirty();
	}
	
	public double getWorldHeight() {
		return d_height;
	}
	
	/**
	 * Slides point along the view direction until its depth equals the depth of pos. For example,
	 * if pos lies 10 units deep and point lies 4 units deep, the result is point moved 6 units
	 * along the view.
	 */
	@Override
	protected Point3d constrainPointToView(Point3d pos, Point3d point) {
		Point3d camPos = getPosition();
		Vector3d view = getViewVector();
		view.normalize();
		
		Vector3d v = new Vector3d();
		v.sub(pos, camPos);
		double pLen = view.dot(v);
		
		// get the camera point
		v.sub(point, camPos);
		double cLen = view.dot(v);
		
		double len = pLen - cLen;
		
		// spin the length out
		Point3d resPos = new Point3d(view);
		resPos.scale(len);
		resPos.add(point);
		
		return resPos;
	}
	
	/**
	 * Maps a view-space depth to 0..1. With near 1 and far 11, fmn is 0.1. A dist of -1 gives
	 * (0.2-1.2)*0.5+0.5 = 0, and a dist of -11 gives 1.
	 */
	@Override
	protected double calcScreenZValue(double dist) {
		double fmn = 1 / (getFarClip() - getNearClip());
		return (-2*fmn*dist + -(getFarClip()+getNearClip())*fmn) * 0.5 + 0.5;
	}
	
	@Override
	public double getSubjectSize() {
		return d_height;
	}
	
	@Override
	public void reset(Vector3d upVec, Vector3d lookDir, AABox bounds, int width, int height) {	
		super.reset(upVec, lookDir, bounds, width, height);
		
		Point3d bMin = bounds.getMin();
		Point3d bMax = bounds.getMax();
		
		Point3d[] pnts = new Point3d[] {
				new Point3d(bMin.x, bMin.y, bMin.z),
				new Point3d(bMin.x, bMin.y, bMax.z),
				new Point3d(bMin.x, bMax.y, bMin.z),
				new Point3d(bMin.x, bMax.y, bMax.z),
				new Point3d(bMax.x, bMin.y, bMin.z),
				new Point3d(bMax.x, bMin.y, bMax.z),
				new Point3d(bMax.x, bMax.y, bMin.z),
				new Point3d(bMax.x, bMax.y, bMax.z)
		};
		
		// transform by LHR transform
		Matrix3d viewMat = getLocalTransformLHR();
		
		// These sentinel values let any real corner replace them on the first pass.
		Point3d minPnt = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
		Point3d maxPnt = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
		for(int i = 0; i < pnts.length; i++) {
			viewMat.transform(pnts[i]);
			
			// need to invert z to make max-min (width) calcs work ok
			if(pnts[i].x < minPnt.x)
				minPnt.x = pnts[i].x;
			if(pnts[i].x > maxPnt.x)
				maxPnt.x = pnts[i].x;
			
			if(pnts[i].y < minPnt.y)
				minPnt.y = pnts[i].y;
			if(pnts[i].y > maxPnt.y)
				maxPnt.y = pnts[i].y;
			
			if(-pnts[i].z < minPnt.z)
				minPnt.z = -pnts[i].z;
			if(-pnts[i].z > maxPnt.z)
				maxPnt.z = -pnts[i].z;
		}
		
		Vector3d size = new Vector3d();
		size.sub(maxPnt, minPnt);
		
		double boxRes = size.y / size.x;
		double scRes = (double)height / (double)width;
		
		// Fits whichever axis of the box is limiting on screen. For example, a box 4 wide and 2
		// tall on an 800x600 screen gives boxRes 0.5, below scRes 0.75, so the height is 4*0.75 =
		// 3. The 1.1 factor then adds a 10% margin, giving 3.3.
		double worldHeight = boxRes >= scRes ? size.y : size.x * scRes;
		worldHeight *= 1.1;
		
		// find the center of the bounds
		Point3d center = new Point3d();
		center.add(bMin, bMax);
		center.scale(0.5);
		
		Vector3d viewVec = getViewVector();
		viewVec.normalize();
		
		// #HACK: the size we calculate is too small for ortho clipping. Just add 10.
		double viewDist = Math.max(size.z * 0.5 + 10, 
				Math.sqrt(size.x*size.x + size.y*size.y));
		
		// Sets viewPos = center - viewDist*viewVec, which puts the eye behind the centre, looking
		// along viewVec.
		Point3d viewPos = new Point3d();
		viewPos.scale(viewDist, viewVec);
		viewPos.sub(center, viewPos);
		
		setWorldHeight(worldHeight);
		setPosition(viewPos);
		setReference(center);
		
		// do a clip pass, let's us try to cull anything that shouldn't show up
		fitClipping(bounds);
	}
	
	@Override
	public Vector3d getViewVector(Point3d pnt) {
		return getViewVector(); // always same for ortho
	}
	
	@Override
	public CameraRecord capture() {
		return new CameraRecord(
				getPosition(),
				getReference(),
				getUpVector(),
				getZoom(),
				getZoomLoc(),
				getNearClip(),
				getFarClip(),
				getWorldHeight());
	}
	
	@Override
	public void apply(CameraRecord record) {
		// The base state and the world height are both applied between pauseUpdates and
		// resumeUpdates.
		pauseUpdates();
		super.apply(record);
		
		setWorldHeight(record.extra);
		
		resumeUpdates();
	}
}
