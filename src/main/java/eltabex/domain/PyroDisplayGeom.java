package eltabex.domain;

import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * What the model view draws for an obstruction: its display geometry, how
 * the inside of cut faces looks, and extra drawing flags (1: outline only).
 */
public class PyroDisplayGeom extends DisplayGeom {
	public final IPrimProps innerProps;
	/**
	 * Flags; only 1 (outline only) has a meaning given here.
	 */
	public final int extras;

	public PyroDisplayGeom(DisplayGeom dg, IPrimProps innerProps, int extras) {
		// The node and props of dg are shared, not copied.
		super(dg.node, dg.props);
		this.innerProps = innerProps;
		this.extras = extras;
	}
}
