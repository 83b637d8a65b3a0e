// Stand-in for Thunderhead's shared library class thunderheadeng.gui.ValueField:
// a text field holding a value, shown and read through a format, that accepts
// only the values of its range (see ValueFields for the kinds of field).
package thunderheadeng.gui;

import java.util.function.Predicate;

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

	/**
	 * @param format how values are shown and read
	 * @param check the values accepted; an entry it refuses is refused, with
	 *            the check's text (its toString()) as the message
	 * @param value the first value
	 */
	public ValueField(AFormat<T> format, final Predicate<T> check, T value) {
		super(new guiFormattedFld.Formatter<T>(format, new IObjectFilter<T>() {
			@Override
			public boolean shouldFilter(T v) {
				return v != null && !check.test(v);
			}

			@Override
			public String toString() {
				return check.toString();
			}
		}), value);
	}

	/** Whether the field holds no value (its text is empty). */
	public boolean isEmpty() {
		return getText().trim().isEmpty() || getValue() == null;
	}

	/** Whether an empty entry is accepted (the value is then null). */
	@SuppressWarnings("unchecked")
	public void setNullAllowed(boolean allowed) {
		((guiFormattedFld.Formatter<T>) getFormatterFactory().getFormatter(this)).setNullAllowed(allowed);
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
