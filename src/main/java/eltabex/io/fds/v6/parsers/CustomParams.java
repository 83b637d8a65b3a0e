package eltabex.io.fds.v6.parsers;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import eltabex.EltaBex;
import eltabex.domain.CustomFDSProps;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;

/**
 * The parameters of a record that its parser did not turn into model data, kept as the custom
 * parameters of the object made from it, so that they are written back as they were. Parsers
 * whose records' parameters are read or not depending on the record (a burner's HRRPUA, a
 * reacting material's reaction parameters) use it rather than
 * {@link AFDS6Parser#getUnsupportedFields}, which names parameters per record type.
 */
final class CustomParams {
	private CustomParams() {
	}

	/**
	 * The parameters given in the record, but for the ones read, each as written by FDS
	 * ("NAME" and its value text), followed by its unknown parameters as written.
	 *
	 * @param read the parameters the parser turned into model data
	 */
	static CustomFDSProps collect(FDSParseRecord rec, Collection<String> read) {
		// A LinkedHashMap keeps the parameters in record order for writing back. A later put of
		// the same key keeps the key's first place.
		Map<String, String> props = new LinkedHashMap<String, String>();
		FDSRenderProps renderProps = EltaBex.getApp().getFDSRenderProps();
		for (Map.Entry<String, Object> e : rec.getProperties().entrySet()) {
			// A parameter with a null value is unset in the record and is not written back.
			if (read.contains(e.getKey()) || e.getValue() == null) {
				continue;
			}
			FDSRecordSpec.Field f = rec.getSpec().fields.get(e.getKey());
			if (f == null) {
				continue;
			}
			String text = f.render(renderProps, e.getValue());
			int eq = text.indexOf('=');
			// The rendered text is "NAME=value". It is split at the first '=', so any '=' in the
			// value stays in the value. Text with nothing on either side of the '=' is dropped.
			if (eq > 0 && eq < text.length() - 1) {
				props.put(text.substring(0, eq), text.substring(eq + 1));
			}
		}
		// Unknown parameters come after the known ones. An unknown one with the key of a known one
		// replaces that value.
		for (FDSRecord.UnknownProp prop : rec.getUnknownProps()) {
			props.put(prop.key, prop.renderVal());
		}
		return CustomFDSProps.get(props);
	}
}
