package eltabex.io.fds;

import eltabex.domain.IPyroObject;

/**
 * Where records rendered from model objects go: a file, a view of the records, a collection.
 */
public interface IFDSRecordRenderer {
	/**
	 * Takes a record.
	 *
	 * @param rec the record
	 * @param obj the model object it was rendered from, or null (e.g. for singleton records)
	 */
	void render(FDSRenderRecord rec, IPyroObject obj);

	/** Separates groups of records (an empty line in a file). */
	void renderEmptyLine();

	/** The properties records are rendered with. */
	FDSRenderProps props();
}
