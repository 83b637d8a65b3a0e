package eltabex.io.fds;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import eltabex.Intl;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.util.WarningReport;

/**
 * The warnings of reading an FDS file, one row each: line, record, warning, action taken.
 */
public class FDSWarningReport extends WarningReport<FDSParseWarning> {
	public FDSWarningReport() {
		super(FDSParseWarning.class,
				new int[] { FDSParseWarning.INFO_LINE, FDSParseWarning.INFO_RECORD, FDSParseWarning.INFO_WARNING,
						FDSParseWarning.INFO_DETAILS },
				new String[] { Intl.intl("Line"), Intl.intl("Record"), Intl.intl("Warning"), Intl.intl("Action") },
				FDSParseWarning.INFO_LINE);
	}

	/**
	 * Shows the warnings, if there are any: printed to the standard output, or in the warnings
	 * dialog when asked for and the program shows a window.
	 *
	 * @param console whether to print them rather than show them in a dialog
	 */
	public void showWarnings(boolean console) {
		if (getWarnings().isEmpty()) {
			return;
		}
		JFrame frame = null;
		if (!console && !GraphicsEnvironment.isHeadless() && Application.getApp() != null) {
			frame = Application.getApp().getMainFrame();
		}
		if (frame == null || !frame.isShowing()) {
			System.out.println(String.format(Intl.intl("FDS import warnings (%d):"), getWarnings().size()));
			for (FDSParseWarning w : getWarnings()) {
				System.out.println("  " + w);
			}
			return;
		}
		final JFrame parent = frame;
		SwingUtilities.invokeLater(() -> WarningDlg.create(parent, Intl.intl("FDS Import Warnings"),
				Intl.intl("The FDS file was imported with these warnings:"), this).doModal());
	}
}
