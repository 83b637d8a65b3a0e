/*
 * Tests program start-up through the GUI. Without a license, start() shows a LicensePrompt and no
 * main frame, and returns false once the prompt's OK button is pressed. With an application built
 * directly, the main frame's File menu opens a fresh model on New, and on Exit it exits with
 * status 0 and disposes the frame. Helpers search the component tree for a button by its text and
 * poll the open windows for a showing prompt.
 */
package eltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.license3.LicensePrompt;

public class StartTest {
	/**
	 * Searches the component tree depth first and returns the first button with matching text, or
	 * null if there is none.
	 */
	private static JButton findButton(java.awt.Container c, String text) {
		for (java.awt.Component comp : c.getComponents()) {
			if (comp instanceof JButton && text.equals(((JButton) comp).getText()))
				return (JButton) comp;
			if (comp instanceof java.awt.Container) {
				JButton b = findButton((java.awt.Container) comp, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	private static LicensePrompt waitForPrompt() throws InterruptedException {
		// Polls every 50 ms up to 200 times, about 10 seconds, before returning null.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof LicensePrompt && w.isShowing())
					return (LicensePrompt) w;
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void startWithoutLicenseShowsPromptAndNoMainFrame() throws Exception {
		final Application before = Application.getApp();
		// The flag starts true, so the later assertion passes only if start() really returns
		// false.
		final AtomicBoolean started = new AtomicBoolean(true);
		// start() runs on its own thread because it does not return while the prompt is open.
		Thread main = new Thread(() -> started.set(EltaBex.start()));
		main.start();

		final LicensePrompt prompt = waitForPrompt();
		assertNotNull("the licence prompt is shown", prompt);
		assertFalse(EltaBexLM.getInstance().isAuthorized());
		for (Frame f : Frame.getFrames())
			assertFalse("no main frame behind a refused licence", f instanceof guiFrame && f.isShowing());

		SwingUtilities.invokeAndWait(() -> findButton(prompt.getContentPane(), "OK").doClick());
		// Waits up to 10 seconds; the isAlive check that follows fails if start() has still not
		// returned.
		main.join(10000);
		assertFalse(main.isAlive());
		assertFalse("start() reports the refusal", started.get());
		assertSame("no application was made", before, Application.getApp());
	}

	@Test
	public void mainFrameNewAndExit() throws Exception {
		final AtomicInteger exitStatus = new AtomicInteger(-1);
		// exit is overridden to record the status instead of ending the JVM; a value of -1 means
		// it was never called.
		final EltaBex app = new EltaBex(false) {
			@Override
			protected void exit(int status) {
				exitStatus.set(status);
			}
		};
		final guiFrame[] frame = new guiFrame[1];
		// The frame is built on the event thread, and the one-element array carries the result out
		// of the lambda.
		SwingUtilities.invokeAndWait(() -> frame[0] = app.showMainFrame());
		assertTrue(frame[0].isShowing());
		assertEquals(frame[0], EltaBex.getApp().getMainFrame());

		JMenuBar bar = frame[0].getJMenuBar();
		JMenu file = bar.getMenu(0);
		assertEquals("File", file.getText());
		JMenuItem newItem = file.getItem(0);
		// Exit is expected to be the last item of the File menu.
		JMenuItem exitItem = file.getItem(file.getItemCount() - 1);
		assertEquals("New", newItem.getText());
		assertEquals("Exit", exitItem.getText());

		PyroMod before = app.getMediator();
		SwingUtilities.invokeAndWait(newItem::doClick);
		assertNotSame("File > New opens a fresh model", before, app.getMediator());

		SwingUtilities.invokeAndWait(exitItem::doClick);
		assertEquals("File > Exit ends the program", 0, exitStatus.get());
		// A frame that is no longer displayable has been disposed.
		assertFalse("and closes the main frame", frame[0].isDisplayable());
	}
}
