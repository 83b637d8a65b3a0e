// Stand-in for Thunderhead's shared library class thunderheadeng.scene3d.nativebuffered.NativeMaterial:
// the native renderer's material made from a model material (IMaterial):
// it takes the material's diffuse and specular colours (the stand-in renderer
// has no textures) and takes them again when the material changes. Nothing
// is drawn.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import thunderheadeng.scene3d.geom.IMaterial;

public class NativeMaterial extends Material {
	private static final long serialVersionUID = 1L;

	private final IMaterial d_source;

	public NativeMaterial(IMaterial source) {
		d_source = source;
		update();
	}

	/** The model material this one shows. */
	public IMaterial getSource() {
		return d_source;
	}

	/** Takes the colours of the model material again (after it changed). */
	public void update() {
		Color diffuse = d_source.getDiffuse().v1;
		Color specular = d_source.getSpecular().v1;
		setDiffuse(diffuse != null ? diffuse : Color.BLACK, null);
		setSpecular(specular != null ? specular : Color.BLACK, null);
	}
}
