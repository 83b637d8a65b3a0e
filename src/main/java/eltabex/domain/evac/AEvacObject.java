package eltabex.domain.evac;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.NamedPyroObject;

import thunderheadeng.util.theUtil;

/**
 * An object of FDS+Evac, the evacuation module of FDS 5 and 6 (a record of type PERS, EXIT,
 * EVAC, ENTR, EVHO, DOOR, CORR or EVSS, whose ID is the object's name). EltaBex no longer edits
 * evacuation data: the object holds the FDS parameters of its record as they were set, by name,
 * in the order they were set. A parameter not set takes the FDS+Evac default.
 * <p>
 * Values are those of the FDS parameters: a String, Boolean, Integer, Double, a
 * {@link thunderheadeng.units.UnitDouble} (in SI units), a List of those for an array parameter
 * (XB, KNOWN_DOOR_NAMES, ...), or a {@link Color} for a colour (COLOR, AVATAR_COLOR, DEAD_COLOR:
 * written as a colour name or the matching RGB parameter).
 */
public abstract class AEvacObject extends NamedPyroObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Insertion order: setting a parameter again keeps its place, while unsetting and then setting
	 * it moves it to the end.
	 */
	private LinkedHashMap<String, Object> d_props = new LinkedHashMap<String, Object>();

	protected AEvacObject(String name) {
		super(name);
	}

	/** The value of the parameter, or null when it is not set (FDS+Evac's default). */
	public Object getProp(String param) {
		return d_props.get(param);
	}

	/** Sets a parameter; null unsets it. A list is held as a copy. */
	public void setProp(String param, Object value) {
		if (value instanceof List)
			value = Collections.unmodifiableList(new ArrayList<Object>((List<?>) value));
		// An equal value, including null for a parameter not set, changes nothing and fires no
		// event.
		if (theUtil.equal(value, d_props.get(param)))
			return;
		// The map never holds null values; a parameter that is not set is simply absent.
		if (value == null)
			d_props.remove(param);
		else
			d_props.put(param, value);
		changedEvt();
	}

	/** The parameters set, in the order they were set. */
	public Map<String, Object> getProps() {
		// A read-only view that follows later changes to the parameters.
		return Collections.unmodifiableMap(d_props);
	}

	/**
	 * The parameters, among those given, whose values differ between the two objects.
	 */
	public static Set<String> diff(Collection<String> params, AEvacObject a, AEvacObject b) {
		// Keeps the order of params, and a name given twice appears once.
		Set<String> diff = new LinkedHashSet<String>();
		for (String param : params)
			if (!theUtil.equal(a.getProp(param), b.getProp(param)))
				diff.add(param);
		return diff;
	}

	@Override
	public Object clone() {
		AEvacObject copy = (AEvacObject) super.clone();
		// The copy gets its own map, but the values are shared; lists set through setProp cannot
		// be modified.
		copy.d_props = new LinkedHashMap<String, Object>(d_props);
		return copy;
	}
}
