package eltabex;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import eltabex.gui.ActionDropdown;
import eltabex.gui.ExSpecActions;
import eltabex.gui.HvacActions;
import eltabex.gui.MRUMenu;
import eltabex.gui.actions.Actions;
import eltabex.gui.output.OutputActions;
import eltabex.gui.actions.SimulationActions;
import eltabex.gui.boundcond.BoundCondActions;
import eltabex.gui.devices.DeviceActions;
import eltabex.gui.geom.GeomActions;
import eltabex.gui.particle.ParticleActions;
import eltabex.gui.reaction.ReactionActions;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.io.ImportFDSFile;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderProps.GeneralFormatter;
import eltabex.io.fds.FDSRenderProps.IDecimalFormatter;
import eltabex.mv.ModelView;
import eltabex.mv.ModelViewMenu;
import eltabex.recordview.RecordView;
import eltabex.treeview.PyroTreeView;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.gui.AbstractCommand;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.Win32;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.license3.LicensePrompt;

/**
 * The EltaBex application: the open model and the main frame that edits it.
 */
public class EltaBex extends Application {
	/** Where licences are bought and renewed. */
	public static final String LICENSE_URL = "http://www.vendor.example/eltabex";
	/**
	 * Whether the features of FDS's development line after 6.6 are offered
	 * (the immersed boundary method: obstructions written as GEOM instead of
	 * blocks); off unless the system property eltabex.fds7 is true, since
	 * EltaBex writes input for FDS 6.6.
	 */
	public static final boolean FSD7 = Boolean.getBoolean("eltabex.fds7");

	private PyroMod d_mediator;
	private String d_filename;
	private final FDSRenderProps d_fdsRenderProps = new FDSRenderProps();
	private final EltaBexColors d_colors = new EltaBexColors();
	private final FilenameManager d_filenames = new FilenameManager();
	private final JPanel d_content = new JPanel(new BorderLayout());
	private RecordView d_recordView;
	private PyroTreeView d_treeView;
	private ModelView d_modelView;
	private MRUMenu d_mruMenu;
	private ActionDropdown d_fdsRunDropdown;

	/** The preference of the FDS version whose input is written. */
	private static final String PREF_FDS_COMPATIBILITY = "fds.compatibility";

	public EltaBex() {
		this(true);
	}

	/**
	 * @param usePrefsFile whether the user's preferences file is read and
	 *            written; if not, the preferences start from their defaults
	 */
	public EltaBex(boolean usePrefsFile) {
		super(Version.APP_NAME, System.getProperty("eltabex.home", System.getProperty("user.dir")), usePrefsFile);
		d_mediator = new PyroMod(true);
		readFDSFormat();
	}

	/**
	 * EltaBex inside another program, which loads EltaBex models.
	 *
	 * @param frame the host's frame, parent of EltaBex's dialogs
	 */
	public EltaBex(String appName, String installDir, JFrame frame) {
		super(appName, installDir, false);
		d_mediator = new PyroMod(true);
		readFDSFormat();
		setMainFrame(frame);
	}

	public static EltaBex getApp() {
		return (EltaBex) Application.getApp();
	}

	/** Asks the user for the files the program reads and writes. */
	public FilenameManager getFilenameManager() {
		return d_filenames;
	}

	public static FilenameManager getFilenames() {
		return getApp().getFilenameManager();
	}

	/** The open model. */
	public PyroMod getMediator() {
		return d_mediator;
	}

	/** The file the open model was read from or saved to; null for a new model. */
	public String getFilename() {
		return d_filename;
	}

	/** The units values are shown and entered in: SI, in the units FDS reads. */
	public UnitSystem getUnitSystem() {
		return SIUS.getInstance();
	}

	/**
	 * The main frame's Run button: the ways to run FDS, the one last used
	 * selected (its run folder is where the results of the model are looked for).
	 */
	public ActionDropdown getFDSRunDropdown() {
		if (d_fdsRunDropdown == null)
			d_fdsRunDropdown = new ActionDropdown(SimulationActions.getRunFDSAction(),
					SimulationActions.getRunParallelAction());
		return d_fdsRunDropdown;
	}

	/**
	 * A file for the open model with the extension: beside the model's file
	 * and named like it; untitled in the working directory for a model in no file.
	 */
	public File suggestFile(String extension) {
		if (d_filename == null)
			return new File(getWorkingDir(), "untitled." + extension);
		return new File(FilenameManager.changeExtension(d_filename, extension));
	}

	/** How FDS records are written (number format, record layout, ...). */
	public FDSRenderProps getFDSRenderProps() {
		return d_fdsRenderProps;
	}

	/** File > Recent Files: the models opened or saved last. */
	public MRUMenu getMRUMenu() {
		if (d_mruMenu == null)
			d_mruMenu = new MRUMenu(getPrefs(), file -> openModel(file));
		return d_mruMenu;
	}

	/** Whether EltaBex runs in a 64-bit Java (its FDS and Smokeview locations are kept apart). */
	public static boolean is64Bit() {
		return System.getProperty("os.arch", "").contains("64");
	}

	/** The FDS version whose input is written (a preference). */
	public FDSVersion getFDSCompability() {
		String name = getPrefs().get(PREF_FDS_COMPATIBILITY);
		for (FDSVersion v : FDSVersion.getSupported()) {
			if (v.name().equals(name))
				return v;
		}
		return Version.FDS_DESIGN;
	}

	public void setFDSCompability(FDSVersion version) {
		getPrefs().set(PREF_FDS_COMPATIBILITY, version.name());
	}

	/**
	 * Writes the preferences to their file now, as Application does at exit,
	 * with the number format of the FDS records in use.
	 */
	public void superSavePreferences() {
		IDecimalFormatter formatter = d_fdsRenderProps.getDecimalFormatter();
		PyroPrefs.set(PyroPrefs.FDSFormatGeneral, formatter instanceof GeneralFormatter, false);
		if (formatter instanceof GeneralFormatter)
			PyroPrefs.set(PyroPrefs.FDSFormatGenPrecision, ((GeneralFormatter) formatter).precision, false);
		super.savePreferences();
	}

	/** Takes the number format of FDS records from the preferences. */
	private void readFDSFormat() {
		if (PyroPrefs.getBoolean(PyroPrefs.FDSFormatGeneral))
			d_fdsRenderProps.setDecimalFormatter(
					new GeneralFormatter(Math.max(2, PyroPrefs.getInt(PyroPrefs.FDSFormatGenPrecision))));
	}

	/** The colours in use. */
	public ColorScheme getColorScheme() {
		return d_colors.getCurrentColorScheme();
	}

	/** Replaces the open model with a fresh one. */
	public void newModel() {
		setModel(new PyroMod(true), null);
	}

	/**
	 * Makes the model the open one, and shows it in the main frame.
	 *
	 * @param filename its file, or null
	 */
	public void setModel(PyroMod model, String filename) {
		d_mediator = model;
		setFilename(filename);
		if (getMainFrame() != null)
			showModel();
	}

	private void setFilename(String filename) {
		d_filename = filename;
		if (filename != null && getMainFrame() != null)
			getMRUMenu().addFile(new File(filename));
		if (getMainFrame() != null)
			getMainFrame().setTitle(filename == null ? Version.FULL_APP_NAME
					: Version.FULL_APP_NAME + " - " + new File(filename).getName());
	}

	/** Puts the views of the open model in the main frame. */
	private void showModel() {
		d_content.removeAll();
		if (d_treeView != null)
			d_treeView.dispose();
		d_treeView = new PyroTreeView(d_mediator);
		if (d_modelView != null)
			d_modelView.dispose();
		d_modelView = new ModelView(d_mediator);
		d_recordView = new RecordView(d_mediator);
		d_colors.addColorChangedListener(d_recordView);
		JSplitPane views = new JSplitPane(JSplitPane.VERTICAL_SPLIT, d_modelView, d_recordView);
		views.setResizeWeight(0.7);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, d_treeView, views);
		split.setDividerLocation(260);
		split.setResizeWeight(0.2);
		d_content.add(split, BorderLayout.CENTER);
		d_content.revalidate();
		d_content.repaint();
	}

	/** The navigation tree of the open model (null before the main frame is shown). */
	public PyroTreeView getTreeView() {
		return d_treeView;
	}

	/** The record view of the open model (null before the main frame is shown). */
	public RecordView getRecordView() {
		return d_recordView;
	}

	/** The model view of the open model (null before the main frame is shown). */
	public ModelView getModelView() {
		return d_modelView;
	}

	/**
	 * File > Import > FDS File: reads the FDS file into a new model, which
	 * becomes the open one.
	 *
	 * @return whether the file was read
	 */
	public boolean importFDSFile(File file) {
		PyroMod model = new PyroMod(true);
		if (!ImportFDSFile.readFDSFile(getMainFrame(), null, file.getPath(), model, getMainFrame() != null))
			return false;
		setModel(model, null);
		return true;
	}

	/**
	 * File > Open: reads a model file (.psm), which becomes the open model;
	 * what an older version saved is brought up to date, with warnings.
	 *
	 * @return whether the file was read
	 */
	public boolean openModel(File file) {
		try (EltaBexObjectInputStream in = new EltaBexObjectInputStream(
				new BufferedInputStream(new FileInputStream(file)))) {
			if (in.isNewer() || !in.canOpenVersion() || !in.isSupported())
				throw new IOException(String.format(Intl.intl("Version %d of the file format can't be opened."),
						in.getVersion()));
			PyroMod model = new PyroMod(in.readModel(), false, true);
			setModel(model, file.getPath());
			if (!in.getWarnings().isEmpty()) {
				if (getMainFrame() != null)
					WarningDlg.create(getMainFrame(), Intl.intl("Open Warnings"),
							Intl.intl("The model was brought up to date with these changes:"), in.getWarnings())
							.doModal();
				else
					System.out.println(in.getWarnings().prepareReport());
			}
			return true;
		} catch (IOException | ClassNotFoundException | RuntimeException e) {
			String msg = String.format(Intl.intl("Could not open %1$s:%n%2$s"), file, e.getMessage());
			if (getMainFrame() != null)
				JOptionPane.showMessageDialog(getMainFrame(), msg, Intl.intl("Open"), JOptionPane.ERROR_MESSAGE);
			else
				System.err.println(msg);
			return false;
		}
	}

	/** File > Save, Save As: writes the open model to the file, which becomes its file. */
	public void saveModel(File file) throws IOException {
		try (EltaBexObjectOutputStream out = new EltaBexObjectOutputStream(
				new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeObject(d_mediator.getLockObj());
		}
		setFilename(file.getPath());
		d_mediator.fireChanged(d_mediator, PyroMod.EVT_FILENAME_CHANGED);
	}

	/** File > Export > FDS File: writes the open model as an FDS input file. */
	public void exportFDSFile(File file) throws IOException {
		FDS.newRenderer(d_mediator, d_fdsRenderProps).renderFile(file);
	}

	/**
	 * Builds and shows the main frame.
	 */
	public guiFrame showMainFrame() {
		guiFrame frame = new guiFrame(Version.FULL_APP_NAME);
		frame.setJMenuBar(createMenuBar());
		frame.getContentPane().add(d_content, BorderLayout.CENTER);
		JToolBar runBar = new JToolBar();
		runBar.setFloatable(false);
		runBar.add(getFDSRunDropdown());
		frame.getContentPane().add(runBar, BorderLayout.NORTH);
		frame.setCloseCommand(new AbstractCommand(Intl.intl("Exit"), "") {
			public void execute() {
				quit(true);
			}

			/** The frame stays when the user cancels the exit. */
			@Override
			public boolean breakCommandChain() {
				return true;
			}
		});
		setMainFrame(frame);
		showModel();
		frame.setSize(0.75);
		frame.center();
		frame.setVisible(true);
		return frame;
	}

	private static JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();
		guiMenu file = new guiMenu(Intl.intl("&File"));
		Actions.getNewAction().addToMenu(file);
		Actions.getOpenAction().addToMenu(file);
		Actions.getSaveAction().addToMenu(file);
		Actions.getSaveAsAction().addToMenu(file);
		file.addSeparator();
		guiMenu imp = new guiMenu(Intl.intl("&Import"));
		Actions.getImportFDSAction().addToMenu(imp);
		eltabex.gui.ImportSTLDlg.getImportSTLAction().addToMenu(imp);
		file.add(imp);
		guiMenu exp = new guiMenu(Intl.intl("&Export"));
		Actions.getExportFDSAction().addToMenu(exp);
		SimulationActions.getExportSmokeINIAction().addToMenu(exp);
		SimulationActions.getExportViewsAction().addToMenu(exp);
		SimulationActions.getExportFloorsAction().addToMenu(exp);
		SimulationActions.getExportGeometryAction().addToMenu(exp);
		file.add(exp);
		file.addSeparator();
		Actions.getPreferencesAction().addToMenu(file);
		Actions.getWriteProtectAction().addToMenu(file);
		file.addSeparator();
		file.add(getApp().getMRUMenu());
		file.addSeparator();
		Actions.getExitAction().addToMenu(file);
		bar.add(file);
		guiMenu edit = new guiMenu(Intl.intl("&Edit"));
		Actions.getCutAction().addToMenu(edit);
		Actions.getCopyAction().addToMenu(edit);
		Actions.getPasteAction().addToMenu(edit);
		Actions.getDeleteAction().addToMenu(edit);
		edit.addSeparator();
		Actions.getNewObjectAction().addToMenu(edit);
		Actions.getNewGroupAction().addToMenu(edit);
		Actions.getRenameAction().addToMenu(edit);
		edit.addSeparator();
		GeomActions.getRotateAction().addToMenu(edit);
		GeomActions.getScaleAction().addToMenu(edit);
		GeomActions.getTransformAction().addToMenu(edit);
		edit.addSeparator();
		GeomActions.getPropertiesAction().addToMenu(edit);
		edit.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				Actions.updateEditActions();
				GeomActions.updateActions();
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		bar.add(edit);
		bar.add(ModelViewMenu.create());
		guiMenu model = new guiMenu(Intl.intl("&Model"));
		BoundCondActions.getEditSurfacesAction().addToMenu(model);
		BoundCondActions.getEditMaterialsAction().addToMenu(model);
		ReactionActions.getEditReactionsAction().addToMenu(model);
		ParticleActions.getEditParticlesAction().addToMenu(model);
		ExSpecActions.getEditSpeciesAction().addToMenu(model);
		HvacActions.getEditHvacAction().addToMenu(model);
		eltabex.gui.FloorActions.getEditFloorsAction().addToMenu(model);
		model.addSeparator();
		eltabex.gui.grid.MeshActions.getEditMeshesAction().addToMenu(model);
		eltabex.gui.grid.MeshActions.getSplitAction().addToMenu(model);
		eltabex.gui.grid.MeshActions.getRefineAction().addToMenu(model);
		eltabex.gui.grid.MeshActions.getMergeAction().addToMenu(model);
		model.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				eltabex.gui.grid.MeshActions.updateActions();
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		bar.add(model);
		guiMenu devices = new guiMenu(Intl.intl("&Devices"));
		DeviceActions.getNewHeatDetectorAction().addToMenu(devices);
		DeviceActions.getNewHvacDeviceAction().addToMenu(devices);
		devices.addSeparator();
		DeviceActions.getHeatLinkModelsAction().addToMenu(devices);
		bar.add(devices);
		guiMenu output = new guiMenu(Intl.intl("&Output"));
		OutputActions.getEditSlicesAction().addToMenu(output);
		OutputActions.getEdit3DSlicesAction().addToMenu(output);
		OutputActions.getEditBoundariesAction().addToMenu(output);
		OutputActions.getEditIsosurfacesAction().addToMenu(output);
		OutputActions.getEditPlot3dAction().addToMenu(output);
		OutputActions.getEditStatisticsAction().addToMenu(output);
		OutputActions.getEditProfilesAction().addToMenu(output);
		bar.add(output);
		guiMenu simulation = new guiMenu(Intl.intl("&Simulation"));
		Actions.getSimParamsAction().addToMenu(simulation);
		simulation.addSeparator();
		SimulationActions.getRunFDSAction().addToMenu(simulation);
		SimulationActions.getRunParallelAction().addToMenu(simulation);
		simulation.addSeparator();
		SimulationActions.getOpenResultsAction().addToMenu(simulation);
		SimulationActions.getTimeHistoryAction().addToMenu(simulation);
		bar.add(simulation);
		guiMenu plugins = new guiMenu(Intl.intl("&Plugins"));
		for (guiAction plugin : Actions.getPluginActions())
			plugin.addToMenu(plugins);
		plugins.setEnabled(plugins.getItemCount() > 0);
		bar.add(plugins);
		return bar;
	}

	/**
	 * Checks the licence. Refused, shows the licence prompt and returns false;
	 * granted, opens the main frame and returns true.
	 */
	static boolean start() {
		EltaBexLM lm = EltaBexLM.getInstance();
		String location = System.getenv("RLM_LICENSE");
		if (!lm.startLM(location) || !lm.isAuthorized()) {
			new LicensePrompt(null, lm, LicensePrompt.Type.PURCHASE, Version.APP_NAME, LICENSE_URL, 30, null,
					new AbstractAction(Intl.intl("Register")) {
						private static final long serialVersionUID = 1L;

						public void actionPerformed(ActionEvent e) {
							try {
								Win32.launchUrl(LICENSE_URL);
							} catch (IOException ex) {
								JOptionPane.showMessageDialog(null, String.format(
										Intl.intl("Please visit %s to purchase a license."), LICENSE_URL));
							}
						}
					}).doModal();
			return false;
		}
		new EltaBex().showMainFrame();
		return true;
	}

	public static void main(String[] args) {
		if (!start())
			System.exit(1);
	}
}
