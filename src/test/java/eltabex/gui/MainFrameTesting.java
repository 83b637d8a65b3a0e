package eltabex.gui;

import static eltabex.gui.ManagerDlgTesting.onEdt;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import eltabex.EltaBex;

/**
 * The main frame the tests of a job run in, as the program shows it, with a
 * new model before each test.
 */
public abstract class MainFrameTesting {
	/**
	 * One application, shared by all the tests of a class.
	 */
	protected static EltaBex s_app;

	@BeforeClass
	public static void openMainFrame() throws Exception {
		onEdt(() -> {
			s_app = new EltaBex(false);
			s_app.showMainFrame();
		});
	}

	@AfterClass
	public static void closeMainFrame() throws Exception {
		onEdt(() -> s_app.getMainFrame().dispose());
	}

	@Before
	public void newModel() throws Exception {
		// Runs before each subclass @Before, which may then replace this model, as an import does.
		onEdt(() -> s_app.newModel());
	}
}
