package eltabex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An object written as FDS records of some types, to which the user can add
 * FDS parameters that EltaBex doesn't edit.
 */
public interface ICustomFDSPropsContainer {
	/** Adds the types of the records the object is written as (e.g. "SURF"). */
	void getCustomFDSTypes(Collection<String> types);

	/** The custom parameters of the records of that type. */
	CustomFDSProps getCustomFDSProps(String type);

	/**
	 * Sets the custom parameters of the records of that type.
	 */
	void setCustomFDSProps(String type, CustomFDSProps props);

	/** The types of the records the object is written as. */
	default List<String> getCustomFDSTypes() {
		// Fills a new list, so the caller may change it.
		List<String> types = new ArrayList<String>();
		getCustomFDSTypes(types);
		return types;
	}

	/** The custom parameters of the object's (first) record type. */
	default CustomFDSProps getCustomFDSProps() {
		return getCustomFDSProps(firstType());
	}

	/** Sets the custom parameters of the object's (first) record type. */
	default void setCustomFDSProps(CustomFDSProps props) {
		setCustomFDSProps(firstType(), props);
	}

	private String firstType() {
		List<String> types = getCustomFDSTypes();
		// Null when the object has no record types; what the getter and setter then do is up to
		// the implementation.
		return types.isEmpty() ? null : types.get(0);
	}
}
