package eltabex.domain.quantity;

import java.util.Arrays;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

/**
 * A quantity taken of model objects, e.g. the volume fraction of a species or
 * the pressure difference between two HVAC nodes. Made by
 * {@link Quantity#create(IPyroObject...)}.
 */
public final class ObjectQuantity implements IQuantity {
	private static final long serialVersionUID = 1L;

	/** The quantity taken. */
	public final Quantity quantity;

	/**
	 * The objects the quantity is taken of, one for each of its arguments, in
	 * order. Not to be changed.
	 */
	public final IPyroObject[] objects;

	ObjectQuantity(Quantity quantity, IPyroObject[] objects) {
		this.quantity = quantity;
		// A copy, so a caller's later change to its array does not reach this immutable quantity.
		this.objects = objects.clone();
	}

	@Override
	public Quantity get() {
		return quantity;
	}

	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder(quantity.getDescription());
		if (objects.length > 0) {
			sb.append(" (");
			for (int i = 0; i < objects.length; i++) {
				if (i > 0)
					sb.append(", ");
				IPyroObject obj = objects[i];
				// Objects with no name are written with String.valueOf, so a null object shows as
				// "null".
				sb.append(obj instanceof INamed ? ((INamed) obj).getName() : String.valueOf(obj));
			}
			sb.append(')');
		}
		return sb.toString();
	}

	/** Equal to a quantity of the same kind taken of equal objects. */
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof ObjectQuantity))
			return false;
		ObjectQuantity other = (ObjectQuantity) o;
		// Same enum constant, and objects equal one by one in order, so (A, B) differs from (B,
		// A).
		return quantity == other.quantity && Arrays.equals(objects, other.objects);
	}

	@Override
	public int hashCode() {
		// Hashes the constant's name rather than the enum's identity hash, so the value is the
		// same on every run.
		return 31 * quantity.name().hashCode() + Arrays.hashCode(objects);
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
