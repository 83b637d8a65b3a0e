/*
 * Holds a grid's spacing, a line colour, a point colour and a visibility flag for lines and for
 * points. Each setter stores its value and calls markNativeDirty. writeNativeData sends the
 * spacing as a double, then line and point colours as four-float RGBA arrays, then the lines flag
 * and the points flag. The native reader must follow this same order.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import thunderheadeng.io.nativexfer.INativeStream;

public class GridSnapperDisp extends Object3D implements IRenderable {
	private static final long serialVersionUID = -5866893643158864095L;
	private double d_spacing;
	private Color d_lineColor, d_pointColor;
	private boolean d_linesVisible, d_pointsVisible;
	
	/**
	 * Defaults are black lines, white points, and both lines and points visible. nativeConstructed
	 * runs only after every field has been set.
	 */
	public GridSnapperDisp(double spacing) {
		d_spacing = spacing;
		d_lineColor = Color.BLACK;
		d_pointColor = Color.WHITE;
		
		d_pointsVisible = true;
		d_linesVisible = true;
		
		nativeConstructed(GridSnapperDisp.class);
	}
	
	/**
	 * The setters accept any value, including null. A null colour surfaces here as a
	 * NullPointerException when getComponents is called on it.
	 */
	@Override
	public void writeNativeData(INativeStream stream) {
		stream.writeDouble(d_spacing);
		
		stream.writeFloats(d_lineColor.getComponents(new float[4]));
		stream.writeFloats(d_pointColor.getComponents(new float[4]));
		
		stream.writeBooleans(d_linesVisible, d_pointsVisible);
	}
	
	@Override
	public Class resolveNativeClass() {
		return GridSnapperDisp.class;
	}

	public void setLineColor(Color lineColor) {
		d_lineColor = lineColor;
		markNativeDirty();
	}
	
	public void setPointColor(Color pointColor) {
		d_pointColor = pointColor;
		markNativeDirty();
	}
	
	public void setColors(Color lineColor, Color pointColor) {
		d_lineColor = lineColor;
		d_pointColor = pointColor;
		markNativeDirty();
	}
	
	public void setLinesVisible(boolean linesVis) {
		d_linesVisible = linesVis;
		markNativeDirty();
	}

	public void setPointsVisible(boolean pointsVis) {
		d_pointsVisible = pointsVis;
		markNativeDirty();
	}
	
	public void setVisibility(boolean linesVis, boolean pointsVis) {
		d_linesVisible = linesVis;
		d_pointsVisible = pointsVis;
		markNativeDirty();
	}
	
	public void setSpacing(double spacing) {
		d_spacing = spacing;
		markNativeDirty();
	}
	
	public double getSpacing() {
		return d_spacing;
	}
}
