package eltabex.io.fds.v6.parsers;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eltabex.domain.AWriteablePyroObject;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.INamed;
import eltabex.domain.reaction.Reaction;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecord;

/**
 * How the parsers of species, materials, particles and surfaces find the objects records refer
 * to, and keep written the objects that records kept as text refer to.
 */
final class ModelRefs {
	/**
	 * Group 1 holds the text of a single-quoted value and group 2 that of a double-quoted one; a
	 * quoted value can't contain its own quote character.
	 */
	private static final Pattern QUOTED = Pattern.compile("'([^']*)'|\"([^\"]*)\"");

	private ModelRefs() {
	}

	/**
	 * The species of the ID a record refers to (SPEC_ID): a species of the model, else the fuel
	 * of the model's active reaction (FDS defines it), else FDS's predefined species of the ID,
	 * which is then added to the model; null when there is none.
	 */
	static ExSpec findSpecies(AFDS6Parser parser, String id) {
		ExSpec x = parser.findObject(ExSpec.class, id);
		if (x != null) {
			return x;
		}
		Reaction reac = parser.getContainer().getReactions().getActiveReaction();
		// The fuel is matched by name before the predefined species are tried, so a fuel species
		// is not added to the model a second time.
		if (reac != null && reac.getFuel() != null && id.equals(reac.getFuel().getName())) {
			return reac.getFuel();
		}
		// A predefined species is copied into the model only when a record refers to it, so unused
		// ones are never written.
		if (ExSpecList.PREDEFINED.containsKey(id)) {
			x = new ExSpec(ExSpecList.PREDEFINED.get(id));
			parser.getContainer().getExSpecList().add(x);
			parser.flagObjectAdded(x);
			return x;
		}
		return null;
	}

	/**
	 * Makes the objects that the records kept as text (those no parser turned into objects)
	 * refer to by name written even when no object of the model uses them: FDS reads the kept
	 * records too.
	 */
	static void keepReferenced(AFDS6Parser parser, Collection<? extends AWriteablePyroObject> objs) {
		Set<String> ids = new HashSet<String>();
		for (FDSParseRecord rec : parser.getResult().unparsedRecords) {
			collectIds(rec, ids);
		}
		for (AWriteablePyroObject obj : objs) {
			if (obj instanceof INamed && ids.contains(((INamed) obj).getName())) {
				obj.setForceWrite(true);
			}
		}
	}

	/**
	 * Every string value counts as a possible ID, whatever its parameter. A text that only happens
	 * to equal a name makes that object written as well.
	 */
	private static void collectIds(FDSParseRecord rec, Set<String> ids) {
		for (Object v : rec.getProperties().values()) {
			if (v instanceof String) {
				ids.add((String) v);
			} else if (v instanceof Collection) {
				for (Object o : (Collection<?>) v) {
					if (o instanceof String) {
						ids.add((String) o);
					}
				}
			}
		}
		for (FDSRecord.UnknownProp prop : rec.getUnknownProps()) {
			for (String v : prop.values) {
				Matcher m = QUOTED.matcher(v);
				while (m.find()) {
					// Only one alternative of the pattern matches per find, so exactly one group
					// is non-null.
					ids.add(m.group(1) != null ? m.group(1) : m.group(2));
				}
			}
		}
	}
}
