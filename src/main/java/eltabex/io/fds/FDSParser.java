package eltabex.io.fds;

import java.io.IOException;

import eltabex.PyroMod;

/**
 * Reads an FDS input file into a model (see {@link FDS#newParser(int)}).
 */
public abstract class FDSParser {
	/**
	 * Reads the file: its records become objects of the model, the records it can't turn into
	 * objects are added to the model's additional records.
	 *
	 * @throws IOException when the file can't be read
	 * @throws FDSParseException when the file is not valid FDS input
	 */
	public FDSParseResult parseFile(String filename, PyroMod model) throws IOException, FDSParseException {
		// The model serves as its own source, so references are looked up in the same model the
		// records are read into.
		return parseFile(filename, model, model);
	}

	/**
	 * Reads the file into the model; the objects its records refer to may also
	 * be found in the source model.
	 */
	public abstract FDSParseResult parseFile(String filename, PyroMod model, PyroMod source)
			throws IOException, FDSParseException;
}
