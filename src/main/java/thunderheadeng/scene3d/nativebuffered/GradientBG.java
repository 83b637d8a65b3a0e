/*
 * Keeps a two-colour background gradient and sends it to its native mirror. The native data is
 * written in this order: two RGBA float colours, then the orientation int, then the
 * stripe-location int. Setters change the colours and call markNativeDirty so that the next write
 * sends the new values. Every constructor path ends in nativeConstructed.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;

public class GradientBG extends ANativelyMirrored implements ILayer {
	private static final long serialVersionUID = 2372908796345547036L;
	//---------------------------------------------------------------
	// Orientation and stripe location values written to the native side
	//---------------------------------------------------------------
	public static final int GBORIENT_HORIZONTAL = 0;
	public static final int GBORIENT_VERTICAL = 1;
	
	public static final int GBLOC_SIDE    = 0;
	public static final int GBLOC_MIDDLE = 1;
	//---------------------------------------------------------------

	private Color d_c1;
	private Color d_c2;
	private int d_orientation;
	private int d_stripeLoc;
	private float d_variation;
	
	public GradientBG(float variation) {
		this(GBORIENT_VERTICAL, GBLOC_MIDDLE, variation);
	}
	
	public GradientBG(int orientation, int stripeLoc, float variation) {
		this(Color.WHITE, Color.WHITE, orientation, stripeLoc);
		// The delegated constructor sets d_variation to 0 and has already called
		// nativeConstructed. The variation is never written to the native side, so this assignment
		// only affects later setColor calls.
		d_variation = variation;
	}
	
	public GradientBG(Color topColor, Color bottomColor, int orientation, int stripeLoc) {
		d_c1 = topColor;
		d_c2 = bottomColor;
		d_variation = 0f;
		d_orientation = orientation;
		d_stripeLoc = stripeLoc;
		
		nativeConstructed(resolveNativeClass());
	}
	
	@Override
	public Class resolveNativeClass() {
		return GradientBG.class;
	}
	
	/**
	 * Returns the distance between a channel and the offset. For example, comp 0.2 and d 0.5 give
	 * 0.3. When both inputs lie in 0..1, the result stays in 0..1.
	 */
	private static float getBGComp(float comp, float d) {
		return Math.abs(comp - d);
	}
	
	/**
	 * Offsets red, green and blue through getBGComp and keeps alpha unchanged. For example, white
	 * (1,1,1) with variation 0.2 gives (0.8,0.8,0.8).
	 */
	public static Color getColor2(Color col1, float variation) {
		float comps[] = new float[4];
		col1.getComponents(comps);
		
		return new Color
				(getBGComp(comps[0], variation), 
				 getBGComp(comps[1], variation), 
				 getBGComp(comps[2], variation), 
				 comps[3]);
	}
	
	public void setColor(Color clr) {
		d_c1 = clr;
		d_c2 = getColor2(clr, d_variation);
		
		markNativeDirty();
	}
	
	public void setColors(Color topColor, Color bottomColor) {
		d_c1 = topColor;
		d_c2 = bottomColor;
		
		markNativeDirty();
	}
	
	@Override
	public void writeNativeData(INativeStream stream) {
		float[] comps = new float[4];
		nb3dUtil.writeFloats(stream, d_c1, comps);
		nb3dUtil.writeFloats(stream, d_c2, comps);
		stream.writeInts(d_orientation, d_stripeLoc);
	}
	
}
