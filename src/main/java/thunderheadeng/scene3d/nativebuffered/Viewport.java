/*
 * A natively mirrored integer rectangle given as origin x, y plus width and height. add() grows it
 * in place to the bounding box of itself and another viewport.
 */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;

public class Viewport extends ANativelyMirrored {
	private static final long serialVersionUID = -8216857638256023688L;

	private int d_x, d_y, d_w, d_h;

	public Viewport(int x, int y, int w, int h) {
		d_x = x;
		d_y = y;
		d_w = w;
		d_h = h;

		// Marks dirty so that the starting rectangle is sent on the first sync.
		markNativeDirty();
	}

	public void writeNativeData(INativeStream is) {
		is.writeInts(d_x, d_y, d_w, d_h);
	}

	public Class resolveNativeClass() {
		return Viewport.class;
	}

	public int x() { return d_x; }
	public int y() { return d_y; }
	public int w() { return d_w; }
	public int h() { return d_h; }

	/**
	 * Widens this viewport to the union of both rectangles. For example, (0,0,10,10) add
	 * (5,-5,10,10) gives min (0,-5) and max (15,10), so the result is (0,-5,15,15). The argument
	 * is not changed.
	 */
	public void add(Viewport vp) {
		int minX = d_x,
			minY = d_y,
			maxX = (d_x + d_w),
			maxY = (d_y + d_h);

		int ovpMinX = vp.d_x,
			ovpMinY = vp.d_y,
			ovpMaxX = vp.d_x + vp.d_w,
			ovpMaxY = vp.d_y + vp.d_h;


		if (ovpMinX < minX) minX = ovpMinX;
		if (ovpMinY < minY) minY = ovpMinY;
		if (ovpMaxX > maxX) maxX = ovpMaxX;
		if (ovpMaxY > maxY) maxY = ovpMaxY;

		d_x = minX;
		d_y = minY;
		d_w = (maxX - minX);
		d_h = (maxY - minY);

		markNativeDirty();
	}
}
