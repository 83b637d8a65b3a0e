package eltabex.io.fds;

import java.util.Collection;
import java.util.LinkedHashSet;

import eltabex.domain.IPyroObject;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * What reading an FDS file gave: the model objects made, the records kept as text and the
 * warnings.
 */
public class FDSParseResult {
	/** The model objects made from the records, each once, in the order they were made. */
	public final Collection<IPyroObject> extractedObjs = new LinkedIdentityHashSet<IPyroObject>();

	/**
	 * The records whose parameters that EltaBex doesn't edit were kept as custom parameters of
	 * the objects made from them.
	 */
	public final Collection<FDSParseRecord> extractedUnsupportedRecs = new LinkedHashSet<FDSParseRecord>();

	/**
	 * The records not turned into model objects: they are kept as text, the model's additional
	 * records. Parsers add to it and may take records back out (e.g. a PROP record used by a
	 * device).
	 */
	public final Collection<FDSParseRecord> unparsedRecords = new LinkedHashSet<FDSParseRecord>();

	/**
	 * The problems met while reading, one row each in the report's table of line, record, warning
	 * and action.
	 */
	public final FDSWarningReport warningReport = new FDSWarningReport();
}
