/*
 * Native accumulator of an axis-aligned bounding box. Points, boxes and Object3D arrays are sent
 * as one-way calls, while getMin and getMax each make a round trip that returns three doubles.
 * getBounds and toString combine both corners, which costs two round trips.
 */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.io.nativexfer.ANativeObject;
import thunderheadeng.io.nativexfer.Native;

public class BoundsCalculator extends ANativeObject 
{
	private static final long serialVersionUID = -3893572945253600549L;
	
	public BoundsCalculator() {
		nativeConstructed(BoundsCalculator.class);
	}
    public Class resolveNativeClass() {return BoundsCalculator.class;}
    
	public Point3d getMin() {
		// The write buffer stays locked from request to reply so no other call is interleaved;
		// flush sends the request before the three doubles are read back.
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(BoundsCalculator.class, this, method_getMin);
		Native.manager.flush();
		double[] mmm = Native.manager.readDoubles(3);
		Native.manager.unlockWriteBuffer();
		return new Point3d(mmm[0], mmm[1],mmm[2]);
	}
	private static final int method_getMin = 0;
	
	public Point3d getMax() {
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(BoundsCalculator.class, this, method_getMax);
		Native.manager.flush();
		double[] mmm = Native.manager.readDoubles(3);
		Native.manager.unlockWriteBuffer();
		return new Point3d(mmm[0], mmm[1],mmm[2]);
	}
	private static final int method_getMax = 1;
    
    public AABox getBounds() {
    	// getMin runs before getMax, and each makes its own request.
    	return new AABox(getMin(), getMax());
    }
    
    public String toString() {
    	return getBounds().toString();
    }
	
	private static final int method_reset = 2;
	
	public void add(Point3d pt) {
		Native.manager.execMethod(BoundsCalculator.class, this, method_addPoint3d, 
				pt.x, pt.y, pt.z);
	}
	private static final int method_addPoint3d = 3;

	public void add(AABox bx) {
		// A box is sent as its six corner coordinates, the minimum corner first and then the
		// maximum.
		Point3d ptmin = bx.getMin();
		Point3d ptmax = bx.getMax();
		Native.manager.execMethod(BoundsCalculator.class, this, method_addBoundingAABox, 
				ptmin.x, ptmin.y, ptmin.z,
				ptmax.x, ptmax.y, ptmax.z);
	}
	private static final int method_addBoundingAABox = 4;

	//sends the object count followed by the objects themselves:
	public void add(Object3D ... objs) {
		// The count goes first so the receiver knows how many objects follow; an empty call sends
		// 0.
		Native.manager.execMethod(BoundsCalculator.class, this, method_addObject3D, 
				objs.length, objs);
	}
	private static final int method_addObject3D = 5;
}
