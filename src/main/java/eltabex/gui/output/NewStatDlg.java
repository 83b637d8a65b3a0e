/*
 * Dialog that creates one new measurement statistic from a chosen quantity and a unique name. The
 * quantity combo box lists gas or solid quantities that pass the statistic output check.
 * createStat builds the gas or solid statistic class according to the quantity's type.
 */
package eltabex.gui.output;

import javax.swing.JDialog;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.output.GasMsrStat;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.SolidMsrStat;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.gui.NewTypeDlg;
import eltabex.gui.comboboxes.QuantityComboBox;

public class NewStatDlg extends NewTypeDlg<IMeasurementStat, IQuantity> {
	private static final long serialVersionUID = -461338032515125141L;

	public NewStatDlg(JDialog owner, PyroMod mediator) {
		super(owner, Intl.intl("New Statistic"), mediator.getMsrStatMgr(),
				Intl.intl("Quantity:"), getQuantityCB());
	}
	
	private static QuantityComboBox getQuantityCB() {
		return new QuantityComboBox(new QuantityUtil.TypeFilter(1,
				QuantityType.GAS, QuantityType.SOLID) {
			// only accept quantities that can be output with any of the
			// statistic output flags
			public boolean test(Quantity q) {
				// Both the type filter and the output check must pass for a quantity to appear.
				if (super.test(q) && QuantityUtil.canOutputAny(q, -65536))
					return true;
				
				return false;
			}
		});
	}

	public IMeasurementStat createStat() {
		String name = getSelectedName();
		IQuantity quantity = getSelectedType();
		
		// Any non-gas quantity becomes a SolidMsrStat, which the filter limits to solid ones.
		if (quantity.get().quantityType == QuantityType.GAS)
			return new GasMsrStat(name, quantity);
		
		return new SolidMsrStat(name, quantity);
	}

	protected void validateName(PyroMod mediator, IQuantity quantity, String name)
			throws Exception {
		// Names must be unique among measurement statistics; a registered name throws
		// NameInUseException.
		if (mediator.getNames(IMeasurementStat.class).isRegistered(name))
			throw new NameInUseException();
	}

	protected String getNameSuggestion(PyroMod mediator, IQuantity quantity) {
		String qname = quantity.getDescription();
		
		// Takes the quantity description and turns it into a name not yet registered for
		// statistics.
		return mediator.getNames(IMeasurementStat.class).generateValidName(qname);
	}

}
