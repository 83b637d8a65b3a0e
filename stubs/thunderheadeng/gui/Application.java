// Stand-in for Thunderhead's shared library class thunderheadeng.gui.Application:
// the one running application, its frames, document, preferences and
// working directory.
package thunderheadeng.gui;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import thunderheadeng.util.TeciProps;

public abstract class Application {
	public static final String PROP_SHOWSPLASH = "showsplash";
	private static final String PROP_WORKINGDIR = "workingdir";

	private static Application s_app;

	private final String d_installDir;
	private final TeciProps d_prefs;
	private final List<JFrame> d_frames = new ArrayList<JFrame>();
	private JFrame d_mainFrame;
	private Document d_document;
	private View d_activeView;

	/**
	 * Creates the application; it becomes the one {@link #getApp()} returns.
	 *
	 * @param usePrefsFile whether the preferences are kept in the file
	 *            {@code .<appName>.properties} in the user's home; if not, they
	 *            start empty and are not saved
	 */
	protected Application(String appName, String installDir, boolean usePrefsFile) {
		d_installDir = installDir;
		d_prefs = new TeciProps(usePrefsFile
				? new File(System.getProperty("user.home"), "." + appName.toLowerCase() + ".properties")
				: null);
		s_app = this;
	}

	public static Application getApp() {
		return s_app;
	}

	public String getInstallDir() {
		return d_installDir;
	}

	public TeciProps getPrefs() {
		return d_prefs;
	}

	public String getPreference(String key) {
		return d_prefs.get(key);
	}

	public void setPreference(String key, String value) {
		d_prefs.set(key, value);
	}

	/**
	 * Writes the preferences to their file.
	 */
	public void savePreferences() {
		try {
			d_prefs.save();
		} catch (IOException e) {
			System.err.println("Could not save preferences: " + e.getMessage());
		}
	}

	public String getWorkingDir() {
		return d_prefs.get(PROP_WORKINGDIR, System.getProperty("user.dir"));
	}

	public void setWorkingDir(String dir) {
		d_prefs.set(PROP_WORKINGDIR, dir);
	}

	public Document getDocument() {
		return d_document;
	}

	public void setDocument(Document doc) {
		d_document = doc;
	}

	public void setActiveView(View view) {
		d_activeView = view;
	}

	public JFrame getMainFrame() {
		return d_mainFrame;
	}

	/**
	 * Sets the main frame; it is also the first of the application's frames.
	 */
	protected void setMainFrame(JFrame frame) {
		d_mainFrame = frame;
		addFrame(frame);
	}

	public void addFrame(JFrame frame) {
		if (!d_frames.contains(frame))
			d_frames.add(frame);
	}

	public void removeFrame(JFrame frame) {
		d_frames.remove(frame);
		if (frame == d_mainFrame)
			d_mainFrame = null;
	}

	/**
	 * The frame of the application that has the focus, else the main frame.
	 */
	public JFrame getActiveFrame() {
		for (Frame f : Frame.getFrames()) {
			if (f.isActive() && d_frames.contains(f))
				return (JFrame) f;
		}
		return d_mainFrame;
	}

	/** Shows the wait cursor over the main frame (calls nest: each is ended by an {@link #endWaitCursor()}). */
	public void beginWaitCursor() {
		if (d_mainFrame instanceof guiFrame)
			((guiFrame) d_mainFrame).beginWaitCursor();
	}

	/** Ends a {@link #beginWaitCursor()}. */
	public void endWaitCursor() {
		if (d_mainFrame instanceof guiFrame)
			((guiFrame) d_mainFrame).endWaitCursor();
	}

	/**
	 * Whether the application may close now; asked by {@link #quit(boolean)}
	 * when the user may still cancel.
	 */
	protected boolean canQuit() {
		return true;
	}

	/**
	 * Closes the application: saves the preferences, disposes the frames and
	 * ends the program.
	 *
	 * @param mayCancel whether the application may ask the user first and
	 *            stay open on cancel
	 */
	public void quit(boolean mayCancel) {
		if (mayCancel && !canQuit())
			return;
		savePreferences();
		for (JFrame frame : new ArrayList<JFrame>(d_frames))
			frame.dispose();
		exit(0);
	}

	/** Ends the program. */
	protected void exit(int status) {
		System.exit(status);
	}
}
