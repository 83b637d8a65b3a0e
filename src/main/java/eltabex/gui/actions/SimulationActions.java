package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.JOptionPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.TimeHistoryDlg;
import eltabex.io.PyroGeomFile;
import eltabex.io.TimeHistoryData;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderer;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Filters;

/**
 * The actions of the Simulation menu that run FDS and show its results, and
 * the exports of the files the results viewers read beside FDS's.
 * <p>
 * A run writes the model's FDS input file, and FDS writes its results, in
 * the folder named by the model's results ID beside the saved model (see
 * {@link Actions#getResultsID(File)}). Before it, the pre-run checks look
 * for what FDS would refuse or get wrong; the user may ignore them.
 */
public class SimulationActions {
	/**
	 * Each action is made on first use and then shared, so every menu item or button using it acts
	 * on the same instance.
	 */
	private static RunFDSAction s_runFDSAction, s_runParallelAction;
	private static guiAction s_openResultsAction, s_timeHistoryAction;
	private static guiAction s_exportINIAction, s_exportViewsAction, s_exportFloorsAction, s_exportGeometryAction;

	private SimulationActions() {
	}

	/** The checks made before FDS is run, in order. */
	public static List<ARunFDSValidation> getValidations() {
		// A new list each call. The order is the order the user is asked in, and validate stops at
		// the first check the user answers OK.
		return Arrays.asList(new FlameConditionValidation(), new AspiratorSamplerValidation());
	}

	/**
	 * Makes the pre-run checks. When one finds problem objects, its prompt
	 * asks the user: OK selects the objects (and FDS is not run), Ignore goes
	 * on.
	 *
	 * @return whether FDS may be run
	 */
	public static boolean validate(EltaBex app, PyroMod model) {
		for (ARunFDSValidation validation : getValidations()) {
			Collection<IPyroObject> problems = validation.validateModel(app, model);
			// A check that finds nothing asks nothing.
			if (problems.isEmpty())
				continue;
			// Only OK stops the run. Any other answer goes on to the next check.
			if (validation.getPrompt(app.getMainFrame(), problems.size()).doModal() == guiDialog.OK) {
				// FDS is not run. The problem objects are selected so the user can find them.
				model.getSelectionModel().setSelection(problems);
				return false;
			}
		}
		return true;
	}

	/** Simulation > Run FDS: runs FDS on the open model, one process. */
	public static RunFDSAction getRunFDSAction() {
		if (s_runFDSAction == null)
			s_runFDSAction = new RunFDSAction(Intl.intl("Run &FDS..."), Intl.intl("Run FDS on the model"), false);
		return s_runFDSAction;
	}

	/** Simulation > Run Parallel: runs FDS on the open model, one MPI process for each mesh. */
	public static RunFDSAction getRunParallelAction() {
		if (s_runParallelAction == null)
			s_runParallelAction = new RunFDSAction(Intl.intl("Run &Parallel..."),
					Intl.intl("Run FDS on the model with MPI, one process for each mesh"), true);
		return s_runParallelAction;
	}

	/**
	 * Runs FDS on the open model: makes the pre-run checks, writes the FDS
	 * input file and runs it, followed in a run monitor window.
	 */
	public static class RunFDSAction extends guiAction implements Actions.IRunFDSAction {
		private static final long serialVersionUID = 1L;

		private final boolean d_parallel;

		private RunFDSAction(String name, String desc, boolean parallel) {
			super(name);
			putValue(SHORT_DESCRIPTION, desc);
			d_parallel = parallel;
		}

		/** CHID.fds in the folder CHID beside the model, where CHID is the model's results ID. */
		@Override
		public File getFDSFile(File modelFile, PyroMod model) {
			// Example: with results ID R, model /a/m.psm gives /a/R/R.fds.
			String id = Actions.getResultsID(modelFile);
			// The absolute file makes sure a bare name like "m.psm" still has a parent folder.
			return new File(new File(modelFile.getAbsoluteFile().getParentFile(), id), id + ".fds");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			start(EltaBex.getApp());
		}

		/**
		 * Makes the pre-run checks, has the model saved (it must be in a file,
		 * which the run's folder is beside), writes the FDS input file and
		 * starts FDS in a run monitor window.
		 *
		 * @return the thread that runs FDS to its end (and then opens the
		 *         results, as the monitor is set); null when FDS was not run
		 */
		public Thread start(EltaBex app) {
			PyroMod model = app.getMediator();
			// The checks come first, so when the user stops here, nothing is saved or written.
			if (!validate(app, model))
				return null;
			if (app.getFilename() == null) {
				JOptionPane.showMessageDialog(app.getMainFrame(),
						Intl.intl("Please save the model first: FDS is run in a folder beside it."),
						Intl.intl("Run FDS"), JOptionPane.INFORMATION_MESSAGE);
				// Save As may be cancelled, and then the model is still in no file.
				Actions.getSaveAsAction().actionPerformed(null);
				if (app.getFilename() == null)
					return null;
			} else if (PyroPrefs.getBoolean(PyroPrefs.AUTOSAVE_ON_RUN_FDS)) {
				Actions.getSaveAction().actionPerformed(null);
			}

			File fdsFile = getFDSFile(new File(app.getFilename()), model);
			try {
				File dir = fdsFile.getParentFile();
				// The folder is checked first because mkdirs also returns false for a folder that
				// already exists.
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new IOException(String.format(Intl.intl("Could not make the folder %s"), dir));
				app.exportFDSFile(fdsFile);
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(app.getMainFrame(),
						String.format(Intl.intl("Could not write %1$s:%n%2$s"), fdsFile, ex.getMessage()),
						Intl.intl("Run FDS"), JOptionPane.ERROR_MESSAGE);
				return null;
			}
			// Remembers this kind of run, so Open Results and Time History find the files of this
			// same run (see getRunFDSFile).
			app.getFDSRunDropdown().setSelectedAction(this);

			final SimParams.OpenMp openMp = model.getSimParams().getOpenMp();
			final FDSRunMonitor monitor = new FDSRunMonitor(fdsFile.getName(), fdsFile.getPath());
			Thread run;
			if (d_parallel) {
				// One MPI process for each Grid that the FDS writer collects, at least 1. For
				// example, 4 meshes give 4 processes, and a model with no mesh still starts 1.
				final int meshes = Math.max(1, Hierarchy
						.flatten(FDS.newRenderer(model, app.getFDSRenderProps()).collectPyroObjects(), Grid.class)
						.size());
				run = new Thread(() -> monitor.startFDSmpi(meshes, openMp), "FDS parallel run");
			} else {
				run = new Thread(() -> monitor.startFDS(openMp), "FDS run");
			}
			// FDS runs on its own thread so the window is not blocked. The caller may join the
			// returned thread to wait for the end.
			run.start();
			return run;
		}
	}

	/**
	 * The FDS input file of the last run's kind for the open model, or null
	 * when the model is in no file.
	 */
	private static File getRunFDSFile(EltaBex app) {
		Action run = app.getFDSRunDropdown().getSelectedAction();
		// Null when no run has been started, or when the model is not saved.
		if (!(run instanceof Actions.IRunFDSAction) || app.getFilename() == null)
			return null;
		return ((Actions.IRunFDSAction) run).getFDSFile(new File(app.getFilename()), app.getMediator());
	}

	/** A file of the open model's run, CHID followed by the suffix; null when the model is in no file. */
	private static File getRunFile(EltaBex app, String suffix) {
		File fdsFile = getRunFDSFile(app);
		if (fdsFile == null)
			return null;
		FDSRenderer.Filenames names = new FDSRenderer.Filenames(fdsFile);
		// The suffix follows CHID directly, so ".smv" gives CHID.smv and "_hrr.csv" gives
		// CHID_hrr.csv.
		return new File(names.dir, names.chid + suffix);
	}

	/**
	 * Simulation > Open Results: shows the results of the open model's run
	 * (its Smokeview file, CHID.smv) in Smokeview; when there are none, asks
	 * for a Smokeview file.
	 */
	public static guiAction getOpenResultsAction() {
		if (s_openResultsAction == null) {
			s_openResultsAction = new guiAction(Intl.intl("Open &Results...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex app = EltaBex.getApp();
					File smv = getRunFile(app, ".smv");
					// The file is missing or the run has not written it yet, so the user picks
					// one. The expected file is offered as the starting point.
					if (smv == null || !smv.isFile())
						smv = EltaBex.getFilenames().getOpenFile(app.getMainFrame(), smv,
								new String[] { "smv", Intl.intl("Smokeview Files") });
					// Null when the user cancels.
					if (smv != null)
						openResults(smv);
				}
			};
			s_openResultsAction.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Show the results of a run in Smokeview"));
		}
		return s_openResultsAction;
	}

	/**
	 * Shows the results in Smokeview, followed in a results monitor window
	 * (see {@link FDSRunMonitor#showResults}).
	 *
	 * @return the thread that waits for Smokeview to close
	 */
	public static Thread openResults(File smvFile) {
		// Runs on its own thread because showResults waits for Smokeview to close.
		Thread viewer = new Thread(
				() -> FDSRunMonitor.showResults(FDSRunMonitor.ResultsApp.SMOKEVIEW, null, smvFile), "Smokeview");
		viewer.start();
		return viewer;
	}

	/**
	 * Simulation > Time History: reads a time history file of a run (the
	 * open model's CHID_hrr.csv is offered first) and shows its values.
	 */
	public static guiAction getTimeHistoryAction() {
		if (s_timeHistoryAction == null) {
			s_timeHistoryAction = new guiAction(Intl.intl("&Time History...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex app = EltaBex.getApp();
					File csv = EltaBex.getFilenames().getOpenFile(app.getMainFrame(), getRunFile(app, "_hrr.csv"),
							new String[] { "csv", Intl.intl("Time History Files") });
					if (csv != null)
						showTimeHistory(app, csv);
				}
			};
			s_timeHistoryAction.putValue(guiAction.SHORT_DESCRIPTION,
					Intl.intl("Show the values of a time history file of a run"));
		}
		return s_timeHistoryAction;
	}

	/**
	 * Reads the time history file and shows it in a window of its own.
	 *
	 * @return the window; null when the file could not be read (the user is told)
	 */
	public static TimeHistoryDlg showTimeHistory(EltaBex app, File csv) {
		TimeHistoryData data;
		try {
			// The whole file is read before any window opens, so a file that cannot be read opens
			// no window.
			data = new TimeHistoryData(csv);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(app.getMainFrame(),
					String.format(Intl.intl("Could not read %1$s:%n%2$s"), csv, ex.getMessage()),
					Intl.intl("Time History"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
		TimeHistoryDlg dlg = new TimeHistoryDlg(app.getMainFrame(), csv, data);
		// Modeless, so the user can keep working on the model and open several histories.
		dlg.doModeless();
		return dlg;
	}

	/** File > Export > Smokeview INI. */
	public static guiAction getExportSmokeINIAction() {
		if (s_exportINIAction == null)
			s_exportINIAction = new ExportSmokeINIFileAction();
		return s_exportINIAction;
	}

	/** File > Export > Views (the model's views, for the 3D results). */
	public static guiAction getExportViewsAction() {
		if (s_exportViewsAction == null)
			s_exportViewsAction = new ExportPyroViewsAction();
		return s_exportViewsAction;
	}

	/** File > Export > Floors (the model's floors, for the 3D results). */
	public static guiAction getExportFloorsAction() {
		if (s_exportFloorsAction == null)
			s_exportFloorsAction = new ExportPyroFloorsAction();
		return s_exportFloorsAction;
	}

	/**
	 * File > Export > Results Geometry: the geometry of what the model writes
	 * to FDS, as the 3D results show it (a PyroGeom file), holes cut.
	 */
	public static guiAction getExportGeometryAction() {
		if (s_exportGeometryAction == null)
			s_exportGeometryAction = new ExportMetaAction(Intl.intl("Results Geometry..."),
					Intl.intl("Exports the model's geometry for 3D Results"), Intl.intl("Results Geometry Files"),
					"pyrogeom", (app, target) -> {
						// The lambda cannot throw the checked IOException, so it is wrapped
						// unchecked.
						try {
							writeGeometryFile(app, target);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					});
		return s_exportGeometryAction;
	}

	/** Writes the geometry of what the model writes to FDS to the PyroGeom file. */
	static void writeGeometryFile(EltaBex app, File target) throws IOException {
		PyroMod model = app.getMediator();
		// The same objects the FDS writer collects, so the geometry matches what FDS is given.
		Collection<IPyroObject> objs = FDS.newRenderer(model, app.getFDSRenderProps()).collectPyroObjects();
		// The absolute file makes sure a bare name still has a parent folder.
		File file = target.getAbsoluteFile();
		PyroGeomFile.write(file.getParentFile(), file.getName(), model, objs, false, Collections.emptyMap(),
				Collections.emptyMap(), true, Filters.alwaysTrue());
	}
}
