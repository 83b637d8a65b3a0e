// Stand-in for Thunderhead's shared library class thunderheadeng.gui.ValueField:
// a text field holding a value, shown and read through a format, that accepts
// only the values of its range (see ValueFields for the kinds of field).
package thunderheadeng.gui;

import thunderheadeng.gui.format.AFormat;
import thunderheadeng.util.IObjectFilter;
import thunderheadeng.util.ValueRange;

import eltabex.Intl;

public class ValueField<T> extends guiFormattedFld<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * @param format how values are shown and read
	 * @param range the values accepted; an entry outside it is refused, with
	 *            a message saying which values are accepted
	 * @param value the first value
	 */
	public ValueField(AFormat<T> format, ValueRange<T> range, T value) {
		super(new guiFormattedFld.Formatter<T>(format, new OutOfRange<T>(range)), value);
	}

	/** Leaves out the values outside a range; its text asks for one inside. */
	private static final class OutOfRange<T> implements IObjectFilter<T> {
		private final ValueRange<T> d_range;

		OutOfRange(ValueRange<T> range) {
			d_range = range;
		}

		@Override
		public boolean shouldFilter(T value) {
			return value != null && !d_range.checkValue(value);
		}

		@Override
		public String toString() {
			return String.format(Intl.intl("The entry is out of range. \nPlease enter %s."), d_range.describeRange());
		}
	}
}
