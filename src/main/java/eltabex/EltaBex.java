package eltabex;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JOptionPane;

import eltabex.gui.actions.Actions;
import thunderheadeng.gui.AbstractCommand;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.Win32;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.license3.LicensePrompt;

/**
 * The EltaBex application: the open model and the main frame that edits it.
 */
public class EltaBex extends Application {
	/** Where licences are bought and renewed. */
	public static final String LICENSE_URL = "http://www.vendor.example/eltabex";

	private PyroMod d_mediator;

	public EltaBex() {
		this(true);
	}

	/**
	 * @param usePrefsFile whether the user's preferences file is read and
	 *            written; if not, the preferences start from their defaults
	 */
	public EltaBex(boolean usePrefsFile) {
		super(Version.APP_NAME, System.getProperty("eltabex.home", System.getProperty("user.dir")), usePrefsFile);
		d_mediator = new PyroMod();
	}

	/**
	 * EltaBex inside another program, which loads EltaBex models.
	 *
	 * @param frame the host's frame, parent of EltaBex's dialogs
	 */
	public EltaBex(String appName, String installDir, JFrame frame) {
		super(appName, installDir, false);
		d_mediator = new PyroMod();
		setMainFrame(frame);
	}

	public static EltaBex getApp() {
		return (EltaBex) Application.getApp();
	}

	/** The open model. */
	public PyroMod getMediator() {
		return d_mediator;
	}

	/** Replaces the open model with a fresh one. */
	public void newModel() {
		d_mediator = new PyroMod();
		if (getMainFrame() != null)
			getMainFrame().setTitle(Version.FULL_APP_NAME);
	}

	/**
	 * Builds and shows the main frame.
	 */
	public guiFrame showMainFrame() {
		guiFrame frame = new guiFrame(Version.FULL_APP_NAME);
		frame.setJMenuBar(createMenuBar());
		frame.getContentPane().add(new JPanel(new BorderLayout()), BorderLayout.CENTER);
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
