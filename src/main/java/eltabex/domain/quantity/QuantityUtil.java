package eltabex.domain.quantity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;

/**
 * Helpers for the objects that hold quantities: the model objects a quantity
 * refers to are dependencies of its holder.
 */
public final class QuantityUtil {
	/** The outputs a quantity may be written to (bits of {@link Quantity#outputTypes}). */
	public static final int OUT_DEVC = 1, OUT_BNDF = 2, OUT_PL3D = 8, OUT_ISOF = 32, OUT_SLCF = 128, OUT_PROF = 256;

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
			// One int holds both output and statistic bits. The statistic bits start at 65536,
			// clear of the output bits 1 to 256.
			return OUT_DEVC | OUT_ISOF | OUT_PL3D | OUT_SLCF | STATS_GAS;
		case SOLID:
			return OUT_DEVC | OUT_BNDF | OUT_PROF | STATS_SOLID;
		default:
			return OUT_DEVC;
		}
	}

	/** Whether the quantity can be written to all the outputs of the mask. */
	public static boolean canOutputAll(Quantity q, int outputs) {
		// Every bit of the mask must be set, so a mask of 0 always passes.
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
		// Objects are compared by identity, so an equal but distinct object does not count as a
		// reference.
		if (obj == null || !(quant instanceof ObjectQuantity))
			return false;
		for (IPyroObject o : ((ObjectQuantity) quant).objects)
			if (o == obj)
				return true;
		return false;
	}

	/** Whether the quantity can be written to any of the outputs of the mask. */
	public static boolean canOutputAny(Quantity q, int outputs) {
		// At least one bit must be shared, so a mask of 0 never passes.
		return (q.outputTypes & outputs) != 0;
	}

	/**
	 * Accepts the quantities that can be written to all the outputs of a mask
	 * (any output for 0) and, when types are given, that are of one of them.
	 */
	public static class TypeFilter implements Predicate<Quantity> {
		private final int d_outputs;
		private final List<QuantityType> d_types;

		public TypeFilter(int outputs, QuantityType... types) {
			d_outputs = outputs;
			d_types = Arrays.asList(types);
		}

		@Override
		public boolean test(Quantity q) {
			// Outputs of 0 mean no output restriction, and no types mean any type.
			return (d_outputs == 0 || canOutputAll(q, d_outputs))
					&& (d_types.isEmpty() || d_types.contains(q.quantityType));
		}
	}

	/** The quantities, ordered by the text the user is shown. */
	public static List<Quantity> sort(Collection<Quantity> quantities) {
		List<Quantity> ret = new ArrayList<Quantity>(quantities);
		// The sort is case-insensitive, and List.sort is stable, so names that differ only in case
		// stay in enum order.
		ret.sort(Comparator.comparing((Quantity q) -> q.name, String.CASE_INSENSITIVE_ORDER));
		return ret;
	}

	/** The quantities taken of objects, by the kind of object they are grouped under, in order. */
	public static Map<String, Collection<Quantity>> groupObjQuantities() {
		// The LinkedHashMap keeps the categories in the order their first quantity appears in
		// Quantity.values().
		Map<String, Collection<Quantity>> ret = new LinkedHashMap<String, Collection<Quantity>>();
		for (Quantity q : Quantity.values())
			if (q.category != null)
				ret.computeIfAbsent(q.category, k -> new ArrayList<Quantity>()).add(q);
		return ret;
	}

	/** The model's objects that can be the quantity's argument of the index. */
	public static List<IPyroObject> getValidArguments(PyroMod mod, Quantity q, int argIndex) {
		List<IPyroObject> ret = new ArrayList<IPyroObject>();
		for (IPyroObject obj : Hierarchy.flatten(mod.getMembers(), IPyroObject.class))
			if (q.isValidArg(argIndex, obj))
				ret.add(obj);
		return ret;
	}

	/** The quantities taken of no object that pass the filter (ordered by their text if asked). */
	public static List<IQuantity> generateStaticQuantities(Predicate<Quantity> filter, boolean sort) {
		List<IQuantity> ret = new ArrayList<IQuantity>();
		for (Quantity q : sort ? sort(Arrays.asList(Quantity.values())) : Arrays.asList(Quantity.values()))
			if (q.getNumArgs() == 0 && filter.test(q))
				ret.add(q.create());
		return ret;
	}

	/**
	 * The quantities that pass the filter taken of every choice of the
	 * model's objects (ordered by their text if asked).
	 */
	public static List<IQuantity> generateAllObjectQuanties(PyroMod mod, Predicate<Quantity> filter, boolean sort) {
		List<IQuantity> ret = new ArrayList<IQuantity>();
		for (Quantity q : Quantity.values()) {
			// Quantities without arguments are left to generateStaticQuantities.
			if (q.getNumArgs() == 0 || !filter.test(q))
				continue;
			List<IPyroObject[]> choices = new ArrayList<IPyroObject[]>();
			// This starts from one empty choice, and each pass extends every partial choice with
			// every valid object for index i, giving every combination. For example, 3 and 2 valid
			// objects give 6 quantities. If any index has no valid object, nothing is made.
			choices.add(new IPyroObject[0]);
			for (int i = 0; i < q.getNumArgs(); i++) {
				List<IPyroObject[]> next = new ArrayList<IPyroObject[]>();
				for (IPyroObject[] partial : choices)
					for (IPyroObject arg : getValidArguments(mod, q, i)) {
						IPyroObject[] longer = Arrays.copyOf(partial, i + 1);
						longer[i] = arg;
						next.add(longer);
					}
				choices = next;
			}
			for (IPyroObject[] args : choices)
				ret.add(q.create(args));
		}
		if (sort)
			ret.sort(Comparator.comparing(IQuantity::getDescription, String.CASE_INSENSITIVE_ORDER));
		return ret;
	}

	/** The quantities that pass the filter: those taken of the model's objects, then the others. */
	public static List<IQuantity> generateAllQuantities(PyroMod mod, Predicate<Quantity> filter, boolean sort) {
		// Object quantities come first, then static ones. Each group is sorted on its own, so
		// sorting never mixes them.
		List<IQuantity> ret = generateAllObjectQuanties(mod, filter, sort);
		ret.addAll(generateStaticQuantities(filter, sort));
		return ret;
	}
}
