package eltabex.domain.devices;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.NamedPyroObject;

/**
 * Base of the model's devices: a named model object, written as a DEVC
 * record, with the FDS parameters the user added to its records. Subclasses
 * give the device its geometry and what the model view draws for it.
 */
public abstract class ADevice extends NamedPyroObject implements IDevice
{
	public ADevice(String name)
	{ super(name); }

	/** A device is written as a DEVC record. */
	@Override
	public void getCustomFDSTypes(Collection<String> types)
	{ types.add("DEVC"); }

	@Override
	public CustomFDSProps getCustomFDSProps(String type)
	{
		// A record type with no entry gives the shared EMPTY props, never null.
		CustomFDSProps props = d_customProps.get(type);
		return props == null ? CustomFDSProps.EMPTY : props;
	}

	@Override
	public void setCustomFDSProps(String type, CustomFDSProps props)
	{
		// Replaces that type's props as a whole and fires a change event.
		d_customProps.put(type, props);
		changedEvt();
	}

	/** A copy that belongs to no group, with its own custom parameters. */
	@Override
	public Object clone()
	{
		ADevice copy = (ADevice)super.clone();
		// The copy gets a map of its own, so setting props on one leaves the other as it was; the
		// props objects themselves are shared.
		copy.d_customProps = new LinkedHashMap<String, CustomFDSProps>(d_customProps);
		return copy;
	}

	// =========================================================================
	// Member Data
	// =========================================================================

	/** The custom parameters of each record type. */
	private Map<String, CustomFDSProps> d_customProps = new LinkedHashMap<String, CustomFDSProps>();

	private static final long serialVersionUID = 1L;
}
