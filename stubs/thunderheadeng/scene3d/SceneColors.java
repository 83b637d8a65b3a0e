// Stand-in for Thunderhead's shared library class thunderheadeng.scene3d.SceneColors:
// the colour keys of the 3D view's tools.
package thunderheadeng.scene3d;

import java.awt.Color;

import thunderheadeng.util.IPropertySet;

public final class SceneColors {
	public static final IPropertySet.Prop<Color> TOOL_COLOR = new IPropertySet.Prop<Color>("tool", Color.GREEN);
	public static final IPropertySet.Prop<Color> TOOL_GUIDES_COLOR = new IPropertySet.Prop<Color>("tool.guides",
			Color.GREEN.darker());
	public static final IPropertySet.Prop<Color> SNAP_POINT_COLOR = new IPropertySet.Prop<Color>("snap.point",
			Color.GREEN.brighter());

	private SceneColors() {
	}
}
