package eltabex.domain.quantity;

import java.io.Serializable;

/**
 * What an output (a slice, a device, a statistic, ...) makes FDS measure: one
 * of FDS's output {@link Quantity quantities}, taken of the model objects it
 * needs (e.g. the volume fraction of a species). Immutable; two are equal
 * when they measure the same.
 */
public interface IQuantity extends Serializable {
	/** The FDS output quantity measured. */
	Quantity get();

	/** The text the user is shown for it, e.g. "Volume Fraction (CARBON DIOXIDE)". */
	String getDescription();
}
