package eltabex.gui.output;

import java.util.function.Predicate;

import eltabex.EltaBex;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;

import thunderheadeng.gui.table.guiTable;

/**
 * Copies and pastes the quantities of a table column as text: a quantity is
 * copied as the text the user is shown for it (e.g. "Volume Fraction
 * (CARBON DIOXIDE)"), and pasted text becomes the quantity of the open model
 * that has that text (letter case aside) and that the column accepts; text
 * naming no such quantity pastes no value.
 */
public class QuantityClipboard implements guiTable.CellClipboard
{
	private final Predicate<Quantity> d_filter;

	/** @param filter the quantities the column accepts */
	public QuantityClipboard(Predicate<Quantity> filter)
	{
		d_filter = filter;
	}

	@Override
	public String copy(Object value)
	{
		// Other values are copied as their String.valueOf text, which is "null" for null.
		return value instanceof IQuantity ? ((IQuantity) value).getDescription() : String.valueOf(value);
	}

	@Override
	public Object paste(String text)
	{
		// White space around the pasted text is ignored.
		String name = text.trim();
		// The quantities are listed again on every paste, so the match reflects the model as it is
		// now.
		for (IQuantity q : QuantityUtil.generateAllQuantities(EltaBex.getApp().getMediator(), d_filter, false))
		{
			if (q.getDescription().equalsIgnoreCase(name))
				return q;
		}
		// Returning null means the paste gives no value.
		return null;
	}
}
