package eltabex.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import eltabex.EltaBex;
import eltabex.io.fds.FDS;

import thunderheadeng.gui.guiDialog;

/**
 * What the tests of the manager dialogs (reactions, particles, species) share:
 * running on the event thread, finding the dialogs' components, typing into
 * fields as the user does, answering the modal dialogs and message boxes the
 * actions open, and exporting the model.
 */
public final class ManagerDlgTesting {
	private ManagerDlgTesting() {
	}

	public interface EdtJob {
		void run() throws Exception;
	}

	/** Runs the job on the event thread; what it throws is thrown here. */
	public static void onEdt(EdtJob job) throws Exception {
		// invokeAndWait takes a Runnable, which can't throw checked exceptions, so these slots
		// carry what the job throws. Rethrowing it keeps its type; otherwise invokeAndWait would
		// wrap it in an InvocationTargetException.
		Exception[] thrown = new Exception[1];
		// Errors get their own slot so that assertion failures reach JUnit as AssertionError.
		Error[] error = new Error[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				job.run();
			} catch (Exception e) {
				thrown[0] = e;
			} catch (Error e) {
				error[0] = e;
			}
		});
		if (error[0] != null)
			throw error[0];
		if (thrown[0] != null)
			throw thrown[0];
	}

	/** The value of the object's field (of its class or a superclass), e.g. an editor's text field. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object obj, String name) throws ReflectiveOperationException {
		// The search walks up to Object. A field in the object's own class hides one of the same
		// name in a superclass.
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				// Makes private fields readable.
				f.setAccessible(true);
				return (T) f.get(obj);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Replaces the field's text as the user does (the field is then modified). */
	public static void type(JTextComponent field, String text) {
		field.selectAll();
		field.replaceSelection(text);
	}

	/** The components of the type in the container, in depth-first order. */
	public static <T> List<T> find(Container c, Class<T> type) {
		// Parents come before their children. A matching component that is a container is searched
		// as well.
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	/** The first component of the type under the container that passes the test. */
	public static <T> T component(Container c, Class<T> type, Predicate<? super T> test) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Container) {
				T found = component((Container) child, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The button (or check box, radio button) of the text under the container. */
	public static AbstractButton button(Container c, String text) {
		// Matches the exact text, and throws rather than return null.
		AbstractButton b = component(c, AbstractButton.class, x -> text.equals(x.getText()));
		if (b == null)
			throw new AssertionError("no button " + text);
		return b;
	}

	/**
	 * Answers the next modal dialog of the title: once it shows, the setup
	 * fills it in, then its OK button is pressed. Call before the action
	 * that opens it.
	 *
	 * @return the timer watching for the dialog (stop it when done)
	 */
	public static Timer answerWithOk(String title, Consumer<guiDialog> setup) {
		// Swing timers fire on the event thread, and a modal dialog keeps dispatching events, so
		// the timer still runs while the action that opened the dialog is blocked.
		Timer timer = new Timer(50, null);
		timer.addActionListener(e -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof guiDialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
					// Stopped before the setup runs, so it can't fire again on the same dialog.
					timer.stop();
					guiDialog dlg = (guiDialog) w;
					setup.accept(dlg);
					dlg.getButton(guiDialog.OK).doClick();
					return;
				}
			}
		});
		timer.start();
		return timer;
	}

	/**
	 * Closes each message box (JOptionPane) that shows, noting its message.
	 *
	 * @return the timer watching for them (stop it when done)
	 */
	public static Timer closeMessages(List<String> messages) {
		// Never stops itself. Each message box that shows is closed until the caller stops the
		// timer.
		Timer timer = new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w instanceof JDialog && w.isShowing()
						? component(((JDialog) w).getContentPane(), JOptionPane.class, p -> true) : null;
				if (pane != null) {
					// String.valueOf also records a non-text message, and records a null one as
					// "null".
					messages.add(String.valueOf(pane.getMessage()));
					w.dispose();
				}
			}
		});
		timer.start();
		return timer;
	}

	/** The open model as an exported FDS file. */
	public static String export(EltaBex app) throws IOException {
		File out = File.createTempFile("export", ".fds");
		out.deleteOnExit();
		FDS.newRenderer(app.getMediator(), app.getFDSRenderProps()).renderFile(out);
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	/** The record of the type and ID in the FDS text, up to its closing slash. */
	public static String record(String fds, String type, String id) {
		int at = fds.indexOf("&" + type + " ID='" + id + "'");
		if (at < 0)
			throw new AssertionError("no " + type + " " + id + " in\n" + fds);
		// Unlike the HVAC test's own version, this one includes the slash.
		return fds.substring(at, fds.indexOf('/', at) + 1);
	}

	/** Makes the FDS file among the test resources (e.g. "hvac.fds", beside this class) the open model. */
	public static void importModel(EltaBex app, String resource) throws Exception {
		// The resource is resolved beside this class. new File(URI) takes only file: URIs, so the
		// resource must be a file on disk.
		File in = new File(ManagerDlgTesting.class.getResource(resource).toURI());
		boolean[] read = new boolean[1];
		// The import runs on the event thread, and its result comes back through the array.
		onEdt(() -> read[0] = app.importFDSFile(in));
		if (!read[0])
			throw new AssertionError("could not read " + resource);
	}
}
