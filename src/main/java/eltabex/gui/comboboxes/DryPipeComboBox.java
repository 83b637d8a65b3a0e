/*
 * Lists the DryPipe devices of a DeviceManager with a localized "None" choice, labelling each pipe
 * with its base-class name plus its delay.
 */
package eltabex.gui.comboboxes;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.sprayers.DryPipe;

public class DryPipeComboBox extends PyroComboBox<DryPipe> {
	private static final long serialVersionUID = -2267683109441052553L;

	public DryPipeComboBox(DeviceManager mgr) {
		super(mgr, Intl.intl("None"), DryPipe.class);
	}
	
	protected String getObjName(IPyroObject comp, DryPipe obj) {
		String retName = super.getObjName(comp, obj);
		
		// The translated format must keep exactly one %s, which receives the delay's toString
		// text.
		return retName + String.format(Intl.intl(" (%s delay)"), obj.getDelay().toString());
	}
}
