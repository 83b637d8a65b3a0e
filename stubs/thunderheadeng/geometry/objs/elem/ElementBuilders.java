// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.elem.ElementBuilders:
// builders of the kinds of element.
package thunderheadeng.geometry.objs.elem;

public final class ElementBuilders {
	private ElementBuilders() {
	}

	/** A builder of crease flags (primitives given none have all edges creased). */
	public static ElementBuilder<Boolean> crease() {
		return new ElementBuilder<Boolean>(Elements.CREASE.getDefault());
	}
}
