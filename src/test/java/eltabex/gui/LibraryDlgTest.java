/*
 * Checks, on the event thread, that the library dialog moves a reaction between models through a
 * library file. A reaction made in a new model goes into an empty library. A dialog opened on a
 * second new model then copies it out of that library. The application and its main frame are
 * shared by the class: they are built before the test and disposed after it.
 */
package eltabex.gui;

import static eltabex.gui.ManagerDlgTesting.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.reaction.Reaction;

/**
 * The Library... button of the manager dialogs: a reaction of one model
 * copied into the library file is copied from it into another model.
 */
public class LibraryDlgTest {
	private static EltaBex s_app;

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

	@Test
	public void reactionsGoToTheLibraryAndBack() throws Exception {
		// Only the unique name is kept: deleting the file leaves no library at that path. So the
		// first dialog starts with none, and the check that the file exists shows that
		// addToLibrary wrote it.
		File lib = File.createTempFile("library", ".psm");
		lib.delete();
		lib.deleteOnExit();
		onEdt(() -> {
			// Both dialogs find the library through this preference, which is why the second one
			// reports the same file.
			s_app.setPreference("library.file", lib.getPath());
			s_app.newModel();
			PyroMod first = s_app.getMediator();
			Reaction fire = new Reaction("Fire", false);
			fire.setFuel(ExSpecList.getDefaultFuel(true));
			fire.setYields(0.02, 0.05);
			first.getReactions().add(fire);

			LibraryDlg dlg = new LibraryDlg(s_app.getMainFrame(), first, first.getReactions(), Reaction.class);
			try {
				assertEquals(0, dlg.getLibraryObjects().size());
				assertTrue(dlg.addToLibrary(Collections.<IPyroObject> singletonList(fire)));
				assertTrue(lib.isFile());
			} finally {
				dlg.dispose();
			}

			s_app.newModel();
			PyroMod second = s_app.getMediator();
			dlg = new LibraryDlg(s_app.getMainFrame(), second, second.getReactions(), Reaction.class);
			try {
				assertEquals(lib, dlg.getFile());
				assertEquals(1, dlg.getLibraryObjects().size());
				assertTrue(dlg.addToModel(dlg.getLibraryObjects()));
			} finally {
				dlg.dispose();
			}
			assertEquals(1, second.getReactions().flatten().size());
			Reaction copy = second.getReactions().flatten().get(0);
			// The second model gets its own object, carrying the name, the soot yield (the second
			// value given to setYields) and the fuel of the first.
			assertNotSame(fire, copy);
			assertEquals("Fire", copy.getName());
			assertEquals(0.05, copy.getSootYield(), 0);
			assertEquals("PROPANE", copy.getFuel().getName());
		});
	}
}
