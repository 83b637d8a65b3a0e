// Stand-in for the native 3D renderer bridge: a surface the native renderer
// draws on; nothing is drawn.
package thunderheadeng.scene3d.nativebuffered;

public interface IRenderSurface {
	/** Asks for the whole surface to be drawn again. */
	void repaint();
}
