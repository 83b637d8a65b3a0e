// Plain stand-in for Thunderhead's shared library class thunderheadeng.geometry.nmt.BooleanOp:
// boolean operations on non-manifold models. The real kernel cuts one
// solid by another; this stand-in leaves the first model unchanged and
// finds no overlap, so that obstructions show without their holes cut out.
package thunderheadeng.geometry.nmt;

import thunderheadeng.util.Pair;

public final class BooleanOp {
	private BooleanOp() {
	}

	/** a less b: here a itself (the stand-in cuts nothing). */
	public static Model subtract(Model a, boolean aSolid, Model b, boolean bSolid) {
		return a;
	}

	/** (a less b, a and b): here (a itself, null: no overlap found). */
	public static Pair<Model, Model> subtractAndIntersect(Model a, boolean aSolid, Model b,
			boolean bSolid) {
		return new Pair<Model, Model>(a, null);
	}
}
