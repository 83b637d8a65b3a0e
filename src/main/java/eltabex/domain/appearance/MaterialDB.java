package eltabex.domain.appearance;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's appearances (colors and textures that surfaces can share), in
 * groups.
 */
public class MaterialDB extends Composite<Material> {
	private static final long serialVersionUID = 1L;

	public MaterialDB() {
		// Elements are limited to this package's appearance Material, not the MATL class.
		super(Intl.intl("Appearances"), Material.class);
	}
}
