package eltabex.io.fds.v6;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;

/**
 * The FDS names of EltaBex's output {@link Quantity quantities} (QUANTITY='...') and the
 * parameters naming the objects a quantity is taken of: SPEC_ID (species), PART_ID (particles),
 * MATL_ID (materials), DUCT_ID (HVAC ducts), NODE_ID (HVAC nodes). Several quantities may share
 * an FDS name (DENSITY, and DENSITY of a species): the objects given tell them apart.
 * <p>
 * A quantity's FDS name is its constant's name with '_' written as ' ', less the prefix SPEC_,
 * PART_ or HVAC_ of a quantity taken of a species, particles or an HVAC object (SPEC_DENSITY is
 * DENSITY of a SPEC_ID), except for the names FDS spells otherwise (U-VELOCITY, ...).
 */
public class QuantityMap {
	/** The kinds of objects a quantity is taken of, by the parameter naming them. */
	private enum ArgKind {
		SPEC, PART, MATL, DUCT, NODE
	}

	/** FDS names that are not the constant's name with spaces. */
	private static final Map<String, String> s_spelling = new HashMap<String, String>();

	static {
		s_spelling.put("U_VELOCITY", "U-VELOCITY");
		s_spelling.put("V_VELOCITY", "V-VELOCITY");
		s_spelling.put("W_VELOCITY", "W-VELOCITY");
	}

	/** One quantity: its FDS name and the kinds of its arguments, in order. */
	private static final class Entry {
		final Quantity quantity;
		final String fdsName;
		final ArgKind[] args;

		Entry(Quantity quantity, String fdsName, ArgKind[] args) {
			this.quantity = quantity;
			this.fdsName = fdsName;
			this.args = args;
		}
	}

	private final Map<Quantity, Entry> d_byQuantity = new HashMap<Quantity, Entry>();
	/** The quantities of each FDS name (upper case), those with more arguments first. */
	private final Map<String, List<Entry>> d_byName = new HashMap<String, List<Entry>>();

	public QuantityMap() {
		QUANTITIES: for (Quantity q : Quantity.values()) {
			ArgKind[] args = new ArgKind[q.requiredTypes.length];
			for (int i = 0; i < args.length; i++) {
				args[i] = toArgKind(q.requiredTypes[i]);
				if (args[i] == null) {
					continue QUANTITIES; // taken of objects no FDS parameter names
				}
			}
			Entry e = new Entry(q, fdsName(q, args), args);
			d_byQuantity.put(q, e);
			d_byName.computeIfAbsent(e.fdsName.toUpperCase(), k -> new ArrayList<Entry>()).add(e);
		}
		for (List<Entry> entries : d_byName.values()) {
			Collections.sort(entries, new Comparator<Entry>() {
				@Override
				public int compare(Entry a, Entry b) {
					return Integer.compare(b.args.length, a.args.length);
				}
			});
		}
	}

	/** The kind of the objects of the type, or null when no FDS parameter names them. */
	private static ArgKind toArgKind(Class<?> type) {
		if (ExSpec.class.isAssignableFrom(type)) {
			return ArgKind.SPEC;
		}
		if (HvacDuct.class.isAssignableFrom(type)) {
			return ArgKind.DUCT;
		}
		if (HvacNode.class.isAssignableFrom(type)) {
			return ArgKind.NODE;
		}
		if (Particle.class.isAssignableFrom(type)) {
			return ArgKind.PART;
		}
		if (Material.class.isAssignableFrom(type)) {
			return ArgKind.MATL;
		}
		return null;
	}

	private static String fdsName(Quantity q, ArgKind[] args) {
		String name = q.name();
		String spelled = s_spelling.get(name);
		if (spelled != null) {
			return spelled;
		}
		if (args.length > 0) {
			if (args[0] == ArgKind.SPEC && name.startsWith("SPEC_")) {
				name = name.substring("SPEC_".length());
			} else if (args[0] == ArgKind.PART && name.startsWith("PART_")) {
				name = name.substring("PART_".length());
			} else if ((args[0] == ArgKind.DUCT || args[0] == ArgKind.NODE) && name.startsWith("HVAC_")) {
				name = name.substring("HVAC_".length());
			}
		}
		return name.replace('_', ' ');
	}

	/**
	 * The quantity of the FDS name (any case), preferring one taken of no object; null when FDS
	 * has no quantity of that name.
	 */
	public Quantity getQuantity(String fdsName) {
		List<Entry> entries = fdsName == null ? null : d_byName.get(fdsName.trim().toUpperCase());
		if (entries == null) {
			return null;
		}
		return entries.get(entries.size() - 1).quantity;
	}

	/**
	 * Reads the quantity of a record: its name, and the objects it is taken of from the
	 * parameters naming them (a parameter given as null is not read).
	 *
	 * @param emptyForbidden whether a record without quantity is an error (otherwise null is
	 *        returned)
	 * @throws FDSRecordFormatException when the name is no FDS quantity, or the objects it needs
	 *         are not given or can't be found
	 */
	public IQuantity parseQuantity(FDSParsingInfo info, FDSParseRecord rec, String quantityProp, String partProp,
			String specProp, String matlProp, String ductProp, String nodeProp, boolean emptyForbidden)
			throws FDSRecordFormatException {
		String name = quantityProp == null ? null : rec.getString(quantityProp);
		if (name == null || name.trim().isEmpty()) {
			if (emptyForbidden) {
				throw new FDSRecordFormatException(rec,
						String.format(Intl.intl("%s record has no QUANTITY."), rec.getType()));
			}
			return null;
		}
		List<Entry> entries = d_byName.get(name.trim().toUpperCase());
		if (entries == null) {
			throw new FDSRecordFormatException(rec, String.format(Intl.intl("Unknown quantity: %s"), name));
		}

		Map<ArgKind, List<String>> given = new HashMap<ArgKind, List<String>>();
		given.put(ArgKind.SPEC, ids(rec, specProp));
		given.put(ArgKind.PART, ids(rec, partProp));
		given.put(ArgKind.MATL, ids(rec, matlProp));
		given.put(ArgKind.DUCT, ids(rec, ductProp));
		given.put(ArgKind.NODE, ids(rec, nodeProp));

		for (Entry e : entries) {
			Map<ArgKind, Integer> used = new HashMap<ArgKind, Integer>();
			boolean complete = true;
			for (ArgKind k : e.args) {
				int n = used.merge(k, 1, Integer::sum);
				complete &= given.get(k).size() >= n;
			}
			if (!complete) {
				continue;
			}
			if (e.args.length == 0) {
				return e.quantity.create();
			}
			IPyroObject[] objs = new IPyroObject[e.args.length];
			Map<ArgKind, Integer> next = new HashMap<ArgKind, Integer>();
			for (int i = 0; i < objs.length; i++) {
				ArgKind k = e.args[i];
				int ix = next.merge(k, 1, Integer::sum) - 1;
				String id = given.get(k).get(ix);
				objs[i] = findArg(info, k, e.quantity.requiredTypes[i], id);
				if (objs[i] == null) {
					throw new FDSRecordFormatException(rec, String.format(
							Intl.intl("Could not find %1$s for quantity %2$s: %3$s"), k, name, id));
				}
			}
			try {
				return e.quantity.create(objs);
			} catch (IllegalArgumentException ex) {
				throw new FDSRecordFormatException(rec, String.format(Intl.intl("Invalid quantity %1$s: %2$s"), name,
						ex.getMessage()));
			}
		}
		throw new FDSRecordFormatException(rec, String.format(
				Intl.intl("Quantity %s is missing the ID of the object it is measured for."), name));
	}

	/** The IDs a parameter gives (none when the parameter is null or not given). */
	private static List<String> ids(FDSParseRecord rec, String prop) {
		List<String> ids = new ArrayList<String>();
		if (prop == null || !rec.contains(prop)) {
			return ids;
		}
		if (rec.getSpec().fields.get(prop) instanceof FDSRecordSpec.ArrayFld) {
			for (Object o : rec.<Object> getList(prop, false)) {
				if (o != null) {
					ids.add(o.toString());
				}
			}
		} else {
			ids.add(rec.getString(prop));
		}
		return ids;
	}

	@SuppressWarnings("unchecked")
	private static IPyroObject findArg(FDSParsingInfo info, ArgKind kind, Class<?> type, String id) {
		IPyroObject obj = info.findObject((Class<IPyroObject>) type, id);
		if (obj == null && kind == ArgKind.SPEC) {
			obj = ExSpecList.PREDEFINED.get(id);
		}
		return obj;
	}

	/**
	 * Writes the quantity: its FDS name, and the names of the objects it is taken of to the
	 * parameters of their kinds (a parameter given as null is not written).
	 */
	public void renderQuantity(FDSRenderRecord rec, String quantityProp, String partProp, String specProp,
			String matlProp, String ductProp, String nodeProp, IQuantity quantity) {
		Entry e = d_byQuantity.get(quantity.get());
		if (e == null) {
			// taken of objects no FDS parameter names: the name alone
			rec.setValue(quantityProp, quantity.get().name().replace('_', ' '));
			return;
		}
		rec.setValue(quantityProp, e.fdsName);
		if (!(quantity instanceof ObjectQuantity)) {
			return;
		}
		IPyroObject[] objs = ((ObjectQuantity) quantity).objects;
		Map<ArgKind, List<String>> names = new HashMap<ArgKind, List<String>>();
		for (int i = 0; i < objs.length && i < e.args.length; i++) {
			String n = objs[i] instanceof INamed ? ((INamed) objs[i]).getName() : String.valueOf(objs[i]);
			names.computeIfAbsent(e.args[i], k -> new ArrayList<String>()).add(n);
		}
		renderIds(rec, specProp, names.get(ArgKind.SPEC));
		renderIds(rec, partProp, names.get(ArgKind.PART));
		renderIds(rec, matlProp, names.get(ArgKind.MATL));
		renderIds(rec, ductProp, names.get(ArgKind.DUCT));
		renderIds(rec, nodeProp, names.get(ArgKind.NODE));
	}

	private static void renderIds(FDSRenderRecord rec, String prop, List<String> ids) {
		if (prop == null || ids == null || ids.isEmpty()) {
			return;
		}
		if (rec.getSpec().fields.get(prop) instanceof FDSRecordSpec.ArrayFld) {
			rec.setValue(prop, ids);
		} else {
			rec.setValue(prop, ids.get(0));
		}
	}
}
