package eltabex.domain.devices;

import java.util.Collection;

import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

/**
 * A named set of properties that devices share (a sprinkler link, a smoke
 * link, ...), written as an FDS PROP record that the devices' DEVC records
 * refer to by PROP_ID.
 */
public interface IDeviceModel extends IPyroObject, INamed, ICustomFDSPropsContainer
{
	/** A device model is written as a PROP record. */
	default void getCustomFDSTypes(Collection<String> types)
	{ types.add("PROP"); }
}
