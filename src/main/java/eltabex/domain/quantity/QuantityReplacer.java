package eltabex.domain.quantity;

import java.util.Iterator;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * Follows the replacement of a model object that a held quantity is taken of:
 * the holder then holds the same quantity taken of the replacement. Holders
 * of quantities implement their dependency handling with a subclass.
 */
public abstract class QuantityReplacer {
	/** The model the holder is in, or null. */
	private final PyroMod d_mod;

	/**
	 * @param mod the model the holder of the quantity is in; null when it is
	 *        in none
	 */
	protected QuantityReplacer(PyroMod mod) {
		d_mod = mod;
	}

	/**
	 * Whether the holder may hold the replacement quantity instead of the one
	 * it holds. By default, when the holder is in a model, the objects of the
	 * replacement must be in that model too.
	 */
	protected boolean canReplaceQuant(IQuantity ref, IQuantity replacement) {
		// With no model there is nothing to check the objects against, and a quantity taken of no
		// object has no objects to check.
		if (d_mod == null || !(replacement instanceof ObjectQuantity))
			return true;
		for (IPyroObject obj : ((ObjectQuantity) replacement).objects)
			if (obj.getDomain() != d_mod)
				return false;
		return true;
	}

	/** The task that makes the holder hold the replacement quantity instead of the one it holds. */
	protected abstract Task taskReplaceQuant(IQuantity ref, IQuantity replacement);

	/**
	 * Removes from the candidates those that cannot replace the object in the
	 * quantity: objects of another type than the quantity's argument, those
	 * {@link #canReplaceQuant} refuses, and null (a quantity cannot do without
	 * one of its objects). Leaves them when the quantity is not taken of the
	 * object.
	 */
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates, IQuantity quant) {
		// The cast in replace relies on this check, since isQuantityRef is true only for an
		// ObjectQuantity.
		if (!QuantityUtil.isQuantityRef(dep, quant))
			return;
		for (Iterator<T> it = candidates.iterator(); it.hasNext();) {
			T candidate = it.next();
			// A null candidate is removed without calling replace, because a quantity cannot do
			// without one of its objects.
			IQuantity replaced = candidate == null ? null : replace((ObjectQuantity) quant, dep, candidate);
			if (replaced == null || !canReplaceQuant(quant, replaced))
				it.remove();
		}
	}

	/**
	 * The task that makes the holder hold the quantity taken of the
	 * replacement instead of the object; nothing to do when the quantity is not
	 * taken of the object, or for no replacement (a quantity cannot do without
	 * one of its objects).
	 *
	 * @throws IllegalArgumentException when the replacement cannot be the
	 *         quantity's argument
	 */
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement, IQuantity quant) {
		if (replacement == null || !QuantityUtil.isQuantityRef(dep, quant))
			return EmptyTask.INSTANCE;
		IQuantity replaced = replace((ObjectQuantity) quant, dep, replacement);
		// replace gives null when an argument position refuses the replacement.
		if (replaced == null)
			throw new IllegalArgumentException(replacement + " cannot replace " + dep + " in "
					+ quant.getDescription());
		return taskReplaceQuant(quant, replaced);
	}

	/**
	 * The quantity taken of the replacement wherever it is taken of the
	 * object, or null when the replacement cannot be those arguments.
	 */
	private static IQuantity replace(ObjectQuantity quant, IPyroObject dep, IPyroObject replacement) {
		// The objects are cloned so the held quantity's own array is left as it is, and the
		// replacement is built on the copy.
		IPyroObject[] objs = quant.objects.clone();
		for (int i = 0; i < objs.length; i++) {
			// Every place the object is taken at is replaced, and each place must accept the
			// replacement. For example, (A, A) with A replaced by B becomes (B, B).
			if (objs[i] == dep) {
				if (!quant.get().isValidArg(i, replacement))
					return null;
				objs[i] = replacement;
			}
		}
		return quant.get().create(objs);
	}
}
