package eltabex.io.fds;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Turns the records of some types read from an FDS file into model objects. The file parser
 * hands each record parser, in its order, the records of the types it names, then, once all
 * records are processed, tells each parser to finish its work ({@link #postProcess()}).
 */
public interface IFDSRecordParser {
	/** Adds the types of the records this parser takes (e.g. "OBST"). */
	void getRecordTypes(Set<String> recordTypes);

	/**
	 * Adds the parameters of the record type that this parser does not turn into model data,
	 * each with "UNSUPPORTED" (kept as custom parameters of the object made) or with the FDS
	 * version since which it is no longer used (dropped).
	 */
	default void getUnsupportedFields(String recordType, Map<String, String> unsupportedFields) {
	}

	/**
	 * Processes the records, in file order.
	 *
	 * @param additionalRecords where records that are not turned into model objects go: they
	 *        are kept as text, the model's additional records
	 * @throws FDSRecordFormatException when a record cannot be read
	 */
	void process(Collection<FDSParseRecord> recordsToProcess, Collection<FDSParseRecord> additionalRecords)
			throws FDSRecordFormatException;

	/**
	 * Finishes the work that needs the records of all parsers (references between objects,
	 * ...).
	 */
	void postProcess() throws FDSRecordFormatException;
}
