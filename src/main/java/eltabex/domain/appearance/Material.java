package eltabex.domain.appearance;

import java.util.Objects;

import eltabex.domain.NamedPyroObject;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatUtil;
import thunderheadeng.util.theUtil;

/**
 * A named appearance that surfaces can share: how the objects they cover are
 * drawn in the model view.
 */
public class Material extends NamedPyroObject implements IMaterial {
	private static final long serialVersionUID = 1L;

	/** How the material looks; never null. */
	private final MatAttrs d_attrs;

	public Material(String name, MatAttrs attrs) {
		super(name);
		// A null attrs throws NullPointerException here, so getAttributes and pseudoEquals never
		// see null.
		d_attrs = Objects.requireNonNull(attrs);
	}

	@Override
	public IMatAttrs getAttributes() {
		return d_attrs;
	}

	/**
	 * Whether the other material has this one's name and looks the same
	 * (their images compared by content).
	 */
	public boolean pseudoEquals(Material other) {
		if (other == this)
			return true;
		if (other == null)
			return false;
		// Compares the name and the attributes with their images made hashable; this sits beside
		// equals and does not change it.
		return theUtil.equal(getName(), other.getName())
				&& MatUtil.makeImagesHashable(d_attrs).equals(MatUtil.makeImagesHashable(other.d_attrs));
	}
}
