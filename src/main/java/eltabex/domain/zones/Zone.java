package eltabex.domain.zones;

import java.util.Collection;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.NamedPyroObject;

import thunderheadeng.units.UnitPoint3D;

/**
 * A pressure zone (FDS ZONE): a volume of the model sealed off from the rest,
 * whose background pressure FDS works out on its own. It is the sealed volume
 * that holds its point (XYZ).
 */
public class Zone extends NamedPyroObject implements ICustomFDSPropsContainer {
	private static final long serialVersionUID = 1L;

	/**
	 * The point is final: a zone keeps its location for its whole life.
	 */
	private final UnitPoint3D d_location;
	private CustomFDSProps d_customProps;

	/** @param location a point inside the zone (XYZ) */
	public Zone(String name, UnitPoint3D location) {
		super(name);
		d_location = location;
		// A new zone starts with the empty custom properties.
		d_customProps = CustomFDSProps.EMPTY;
	}

	/** A point inside the zone (XYZ). */
	public UnitPoint3D getLocation() {
		return d_location;
	}

	@Override
	public void getCustomFDSTypes(Collection<String> types) {
		// ZONE is the only type, so the getter and setter below ignore the type they are given.
		types.add("ZONE");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String type) {
		return d_customProps;
	}

	@Override
	public void setCustomFDSProps(String type, CustomFDSProps props) {
		// This compares by identity, so setting the same instance sends no change event.
		if (d_customProps == props)
			return;
		d_customProps = props;
		changedEvt();
	}
}
