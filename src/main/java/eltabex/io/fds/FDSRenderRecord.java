package eltabex.io.fds;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import thunderheadeng.units.UnitDouble;

/**
 * A record being written: renderers fill it from model objects ({@link #setValue}), then a
 * record renderer writes it ({@link #renderRecord}) as {@code &TYPE NAME=value, .../ comment}.
 * Parameters are written in the order they were set, then the unknown (custom) ones.
 */
public class FDSRenderRecord extends FDSRecord {
	static final long serialVersionUID = 1L;

	/**
	 * An empty record of the type: parameters that are not set are not written.
	 */
	public FDSRenderRecord(FDSRecordSpec spec) {
		super(spec, false);
	}

	/**
	 * Sets a parameter (null removes it). A list given to an array parameter is made an
	 * {@link FDSArray} (an empty one removes the parameter); a number given to a real or unit
	 * parameter is taken as a real, or as a value in the parameter's FDS unit. A parameter with
	 * no name is not set.
	 *
	 * @param force when false, a value equal to the parameter's default is not set
	 */
	@Override
	public void setValue(final String name, Object value, final boolean force) {
		if (name == null) {
			return;
		}
		FDSRecordSpec.Field field = getSpec().fields.get(name);
		// An FDSArray is kept as given; only other lists are copied into a new array of the
		// parameter's dimensions.
		if (field instanceof FDSRecordSpec.ArrayFld && value instanceof List && !(value instanceof FDSArray)) {
			FDSArray<Object> arr = ((FDSRecordSpec.ArrayFld) field).newArray();
			int i = 0;
			for (Object o : (List<?>) value) {
				arr.set(i++, o);
			}
			value = arr;
		}
		// An empty array removes the parameter, the same as null.
		if (value instanceof FDSArray && ((FDSArray<?>) value).isEmpty()) {
			value = null;
		}
		// Other number types given to a Double parameter become Double, so the stored value has
		// the field's type.
		if (field != null && value instanceof Number && !(value instanceof Double)) {
			if (Double.class.equals(field.clazz)) {
				value = Double.valueOf(((Number) value).doubleValue());
			}
		}
		// A plain number given to a unit field is taken in the field's FDS unit, e.g. 3 for a
		// field in m becomes 3 m.
		if (field != null && value instanceof Number && UnitDouble.class.equals(field.clazz) && field.unit != null) {
			value = new UnitDouble(((Number) value).doubleValue(), field.unit);
		}
		super.setValue(name, value, force);
	}

	/**
	 * Writes the record, one line (or several when the properties render multi-line) ended by a
	 * line break, each parameter's text through the field renderer.
	 *
	 * @return the syntax classes of the record's line, preceded by the line break that ends the
	 *         line before it (one character, of class {@link SyntaxMap#EMPTY}): the text a view
	 *         of the records adds when it inserts the record's line after what it holds
	 */
	public SyntaxMap renderRecord(PrintWriter out, FDSRenderProps props, IFDSFieldRenderer fieldRenderer) {
		SyntaxMap map = new SyntaxMap();
		// This one character stands for the line break before the record's line; it is not printed
		// here.
		map.putSmart(1, SyntaxMap.EMPTY);
		String type = getType();
		out.print('&');
		map.putSmart(1, SyntaxMap.SPECIAL);
		out.print(type);
		map.putSmart(type.length(), SyntaxMap.KEYWORD);
		out.print(' ');
		map.putSmart(1, SyntaxMap.EMPTY);

		String sep = props.getFieldSep();
		boolean first = true;
		for (Map.Entry<String, Object> e : getProperties().entrySet()) {
			FDSRecordSpec.Field field = getSpec().fields.get(e.getKey());
			if (field == null) {
				// A property the spec doesn't list is written as an Object field: no unit, and
				// quoted unless it is a number or logical.
				field = new FDSRecordSpec.Field(e.getKey(), Object.class, null, null);
			}
			if (!first) {
				out.print(sep);
				map.putSmart(sep.length(), SyntaxMap.SPECIAL);
			}
			fieldRenderer.render(out, e.getKey(), field.render(props, e.getValue(), map));
			first = false;
		}
		// Custom parameters always come after the ones that were set.
		for (UnknownProp prop : getUnknownProps()) {
			if (!first) {
				out.print(sep);
				map.putSmart(sep.length(), SyntaxMap.SPECIAL);
			}
			fieldRenderer.render(out, prop.key, prop.render(map));
			first = false;
		}
		out.print('/');
		map.putSmart(1, SyntaxMap.SPECIAL);

		String comment = getComment();
		if (comment != null && !comment.trim().isEmpty()) {
			// Line breaks become spaces so that the comment stays on the record's line.
			String c = " " + comment.trim().replace('\r', ' ').replace('\n', ' ');
			out.print(c);
			map.putSmart(c.length(), SyntaxMap.COMMENT);
		}
		// The closing newline is not put in the map, since the next record's map begins with its
		// line break.
		out.print(props.getNewline());
		return map;
	}
}
