/*
 * Groups the model's MATL materials in a composite with a localized "Materials" title, typed to
 * the boundary-condition Material class.
 */
package eltabex.domain.boundcond.mat;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's materials (MATL), in groups.
 */
public class MaterialManager extends Composite<Material> {
	private static final long serialVersionUID = 1L;

	public MaterialManager() {
		super(Intl.intl("Materials"), Material.class);
	}
}
