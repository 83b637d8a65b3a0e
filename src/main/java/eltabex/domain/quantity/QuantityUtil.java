package eltabex.domain.quantity;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;

/**
 * Helpers for the objects that hold quantities: the model objects a quantity
 * refers to are dependencies of its holder.
 */
public final class QuantityUtil {
	/** The outputs a quantity may be written to (bits of {@link Quantity#outputTypes}). */
	public static final int OUT_DEVC = 1, OUT_BNDF = 2, OUT_ISOF = 4, OUT_PL3D = 8, OUT_PROF = 16, OUT_SLCF = 128;

	/** The statistics (DEVC STATISTICS) of gas-phase quantities, as their bits in StatisticMap. */
	static final int STATS_GAS = 65536 | 131072 | 262144 | 524288 | 1048576 | 2097152 | 67108864 | 4194304
			| 16777216 | 33554432 | 134217728 | 1073741824 | 268435456 | 536870912;
	/** The statistics of solid-phase (boundary) quantities. */
	static final int STATS_SOLID = 65536 | 131072 | 262144 | 8388608 | 4194304 | 16777216 | 33554432 | 134217728;

	private QuantityUtil() {
	}

	/** The outputs and statistics quantities of the type may be written to. */
	static int outputTypesOf(QuantityType type) {
		switch (type) {
		case GAS:
			return OUT_DEVC | OUT_ISOF | OUT_PL3D | OUT_SLCF | STATS_GAS;
		case SOLID:
			return OUT_DEVC | OUT_BNDF | OUT_PROF | STATS_SOLID;
		default:
			return OUT_DEVC;
		}
	}

	/** Whether the quantity can be written to all the outputs of the mask. */
	public static boolean canOutputAll(Quantity q, int outputs) {
		return (q.outputTypes & outputs) == outputs;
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
