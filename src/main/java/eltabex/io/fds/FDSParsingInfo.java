/*
 * Tracks one parse: the write container, the containers searched for references, a name-alias map,
 * the debug level and one FDSParseResult that collects every warning. An instance lookup first
 * swaps the requested name for its alias, if addAlias registered one. It then searches the write
 * container before the read container and returns the first match. Name generators come from the
 * NamesDB cloned at construction, not from the write container's own DB.
 */
package eltabex.io.fds;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.NamesDB;
import thunderheadeng.util.Pair;

/*
 * Holds the state shared while parsing an FDS file: generated names, aliases and warnings
 */
public class FDSParsingInfo {
	/**
	 * Debug levels handed back by getDebugLevel; when none is given, the constructor stores
	 * DBL_FAIL_ON_ERROR (0).
	 */
	public static final int DBL_FAIL_ON_ERROR = 0;
	public static final int DBL_CONTINUE_ON_ERROR = 1;
	public static final int DEFAULT_DEBUG_LEVEL = DBL_FAIL_ON_ERROR;
	private final NamesDB d_names;
	private final String d_parsingFile;
	private final PyroMod d_wContainer;
	private final Collection<PyroMod> d_rContainers;		//Containers for reading entities
	private final Map<Pair<Class, String>, String> d_aliases;	//Dictionary of aliases. Maps old names for entities (by class and name) to new names
	private int d_debugLevel;
	private final FDSParseResult d_parseResult = new FDSParseResult();

	public FDSParsingInfo(String parsingFile, PyroMod wContainer, PyroMod rContainer) {
		this(parsingFile, wContainer, rContainer, DEFAULT_DEBUG_LEVEL);
	}

	public FDSParsingInfo(String parsingFile, PyroMod wContainer, PyroMod rContainer, int debugLevel) {
		// take a deep clone of the current names DB to manage our generated
		// names
		d_names = wContainer.getNames().clone(true);
		d_parsingFile = parsingFile;
		d_debugLevel = debugLevel;
		d_wContainer = wContainer;
		// When read and write containers are the same object it is listed once, so findObject
		// doesn't search it twice; otherwise the write container always comes first.
		if (rContainer == wContainer) {
			d_rContainers = Arrays.asList(wContainer);
		} else {
			d_rContainers = Arrays.asList(wContainer, rContainer);
		}

		d_aliases = new HashMap<>();
	}

	public NameGenerator getNames(Class<?> forClass) {
		return d_names.getNames(forClass);
	}

	public String getParsingFile() {
		return d_parsingFile;
	}

	public int getDebugLevel() {
		return d_debugLevel;
	}

	public PyroMod getContainer() {
		return d_wContainer;
	}

	public Collection<PyroMod> getSourceContainers() { return d_rContainers; }

	public FDSParseResult getParseResult() {
		return d_parseResult;
	}

	public static <T extends IPyroObject> T findObject(Class<T> clazz, String name, PyroMod... sourceContainers) {
		return findObject(clazz, name, Arrays.asList(sourceContainers));
	}

	/**
	 * Tries each container in iteration order and returns the first object that root.find locates.
	 * Returns null when no container has a category root for the class or none holds the name.
	 */
	public static <T extends IPyroObject> T findObject(Class<T> clazz, String name, Collection<PyroMod> sourceContainers) {

		for (PyroMod sourceContainer :  sourceContainers) {
			Composite root = getCategoryRoot(sourceContainer, clazz);
			assert root != null;
			if (root != null) {
				IPyroObject obj = root.find(name, clazz, true);
				if (obj != null) {
					return (T) obj;
				}
			}
		}
		return null;
	}

	/**
	 * Picks the first top-level Composite whose element type is clazz or a supertype of it, so a
	 * root typed by an interface matches lookups for any implementing class; null if none
	 * qualifies.
	 */
	private static Composite<? extends IPyroObject> getCategoryRoot(PyroMod container, Class clazz) {
		for (IPyroObject obj : container.getMembers()) {
			if (obj instanceof Composite && ((Composite) obj).getType().isAssignableFrom(clazz)) {
				return (Composite)obj;
			}
		}
		return null;
	}

	/**
	 * Only one alias step is taken: after addAlias(X.class, "A", "B") a lookup of "A" searches for
	 * "B", and if "B" is itself aliased the search still uses "B".
	 */
	public <T extends IPyroObject> T findObject(Class<T> clazz, String name) {
		// check aliases
		String alias = d_aliases.get(new Pair(clazz, name));
		if (alias != null) {
			name = alias;
		}

		return findObject(clazz, name, d_rContainers);
	}

	/**
	 * Searches only the write container and ignores aliases, unlike the instance findObject.
	 */
	public <T extends IPyroObject> T findReplacementObject(Class<T> clazz, String name) {
		return findObject(clazz, name, d_wContainer);
	}

	public void addWarning(FDSParseWarning warning) {
		d_parseResult.warningReport.addWarning(warning);
	}
	/**
	 * Wraps the record, type and message into a warning in the shared parse result.
	 */
	public void addWarning(FDSParseRecord record, String type, String error) {
		d_parseResult.warningReport.addWarning(new FDSParseWarning(record, type, error));
	}

	/**
	 * Affects only later findObject(Class, String) calls on this instance; findReplacementObject
	 * and the static lookups don't consult aliases.
	 */
	public void addAlias(Class clazz, String oldName, String newName) {
		d_aliases.put(new Pair(clazz, oldName), newName);
	}
}
