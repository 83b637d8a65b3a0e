package eltabex.domain.quantity;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;

/**
 * Helpers for the objects that hold quantities: the model objects a quantity
 * refers to are dependencies of its holder.
 */
public final class QuantityUtil {
	private QuantityUtil() {
	}

	/** Adds the objects the quantity is taken of, as dependencies of the given link. */
	public static void takeDepSnapshot(DepList list, DLink link, IQuantity quant) {
		if (quant instanceof ObjectQuantity)
			for (IPyroObject obj : ((ObjectQuantity) quant).objects)
				list.add(link, obj);
	}

	/** Whether the quantity is taken of the object (that very object). */
	public static boolean isQuantityRef(IPyroObject obj, IQuantity quant) {
		if (obj == null || !(quant instanceof ObjectQuantity))
			return false;
		for (IPyroObject o : ((ObjectQuantity) quant).objects)
			if (o == obj)
				return true;
		return false;
	}
}
