/*
 * Wraps a quantity that needs no object as an IQuantity; its description comes from the quantity,
 * and two wrappers are equal only when they hold the same constant.
 */
package eltabex.domain.quantity;

/**
 * A quantity that needs no model object, e.g. the gas temperature.
 */
final class StaticQuantity implements IQuantity {
	private static final long serialVersionUID = 1L;

	private final Quantity d_quantity;

	StaticQuantity(Quantity quantity) {
		d_quantity = quantity;
	}

	@Override
	public Quantity get() {
		return d_quantity;
	}

	@Override
	public String getDescription() {
		return d_quantity.getDescription();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof StaticQuantity && ((StaticQuantity) o).d_quantity == d_quantity;
	}

	@Override
	public int hashCode() {
		// Hashing the constant's name agrees with equals, since equal wrappers hold one constant.
		return d_quantity.name().hashCode();
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
