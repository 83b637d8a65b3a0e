package eltabex.io;

import java.awt.Component;
import java.io.IOException;

import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseResult;

/**
 * Reads an FDS input file into a model.
 */
public final class ImportFDSFile {
	private ImportFDSFile() {
	}

	/**
	 * Reads the FDS file into the model.
	 *
	 * @param parent the window of the messages (may be null)
	 * @param source a model the file's references may also be found in; null
	 *            for the model read into
	 * @param interactive whether errors and warnings are shown in dialogs (else
	 *            they are printed)
	 * @return whether the file was read
	 */
	public static boolean readFDSFile(Component parent, PyroMod source, String file, PyroMod model,
			boolean interactive) {
		FDSParseResult result;
		try {
			// Only FDS 6 input is read. With no source, the file's references are looked up in the
			// model being read into.
			result = FDS.newParser(6).parseFile(file, model, source == null ? model : source);
		} catch (FDSParseException | IOException e) {
			String msg = String.format(Intl.intl("Could not import %1$s:%n%2$s"), file, e.getMessage());
			if (interactive)
				JOptionPane.showMessageDialog(parent, msg, Intl.intl("FDS Import"), JOptionPane.ERROR_MESSAGE);
			else
				System.err.println(msg);
			// On failure the model's listeners are not told of a change.
			return false;
		}
		result.warningReport.showWarnings(!interactive);
		// Listeners hear of the change only after a successful parse and after the warnings are
		// handled.
		model.fireChanged(model, PyroMod.EVT_MODEL_CHANGED);
		return true;
	}
}
