package eltabex;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JOptionPane;

import eltabex.gui.actions.Actions;
import eltabex.io.ImportFDSFile;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.recordview.RecordView;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.gui.AbstractCommand;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.Win32;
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

	private PyroMod d_mediator;
	private String d_filename;
	private final FDSRenderProps d_fdsRenderProps = new FDSRenderProps();
	private final EltaBexColors d_colors = new EltaBexColors();
	private final FilenameManager d_filenames = new FilenameManager();
	private final JPanel d_content = new JPanel(new BorderLayout());
	private RecordView d_recordView;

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
	}

	/**
	 * EltaBex inside another program, which loads EltaBex models.
	 *
	 * @param frame the host's frame, parent of EltaBex's dialogs
	 */
	public EltaBex(String appName, String installDir, JFrame frame) {
		super(appName, installDir, false);
		d_mediator = new PyroMod(true);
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

	/** How FDS records are written (number format, record layout, ...). */
	public FDSRenderProps getFDSRenderProps() {
		return d_fdsRenderProps;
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
		d_filename = filename;
		if (getMainFrame() == null)
			return;
		getMainFrame().setTitle(filename == null ? Version.FULL_APP_NAME
				: Version.FULL_APP_NAME + " - " + new File(filename).getName());
		showModel();
	}

	/** Puts the views of the open model in the main frame. */
	private void showModel() {
		d_content.removeAll();
		d_recordView = new RecordView(d_mediator);
		d_colors.addColorChangedListener(d_recordView);
		d_content.add(d_recordView, BorderLayout.CENTER);
		d_content.revalidate();
		d_content.repaint();
	}

	/** The record view of the open model (null before the main frame is shown). */
	public RecordView getRecordView() {
		return d_recordView;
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
		file.addSeparator();
		guiMenu imp = new guiMenu(Intl.intl("&Import"));
		Actions.getImportFDSAction().addToMenu(imp);
		file.add(imp);
		guiMenu exp = new guiMenu(Intl.intl("&Export"));
		Actions.getExportFDSAction().addToMenu(exp);
		file.add(exp);
		file.addSeparator();
		Actions.getExitAction().addToMenu(file);
		bar.add(file);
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
