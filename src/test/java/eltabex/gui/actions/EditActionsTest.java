package eltabex.gui.actions;

import static eltabex.gui.ManagerDlgTesting.answerWithOk;
import static eltabex.gui.ManagerDlgTesting.closeMessages;
import static eltabex.gui.ManagerDlgTesting.export;
import static eltabex.gui.ManagerDlgTesting.field;
import static eltabex.gui.ManagerDlgTesting.find;
import static eltabex.gui.ManagerDlgTesting.onEdt;
import static eltabex.gui.ManagerDlgTesting.record;
import static eltabex.gui.ManagerDlgTesting.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import eltabex.PyroMod;
import eltabex.WriteProtect;
import eltabex.domain.Composite;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.output.GasMsrStat;
import eltabex.domain.output.StatGeom;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.MainFrameTesting;
import eltabex.recordview.RecordView;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;

/**
 * Edit > Delete of an object that others need (replaced, or deleted along),
 * Edit > New Object's names,
 * and the actions that a write-protected model refuses.
 */
public class EditActionsTest extends MainFrameTesting {
	/** The messages shown (and closed) during a test. */
	private final List<String> d_messages = new ArrayList<String>();
	/**
	 * Stopped after each test, so it doesn't close messages in the next one.
	 */
	private Timer d_closer;

	@Before
	public void watchMessages() {
		d_closer = closeMessages(d_messages);
	}

	@After
	public void stopWatching() {
		d_closer.stop();
	}

	/** Imports a mesh, the surfaces FIRE and BURNER, and Box1 of FIRE into the main frame. */
	private static PyroMod importModel() throws Exception {
		File in = File.createTempFile("delete", ".fds");
		in.deleteOnExit();
		// Box1 uses FIRE, so FIRE can't simply be deleted; BURNER is there to replace it.
		Files.write(in.toPath(), ("&MESH ID='M', IJK=10,10,10, XB=0,1,0,1,0,1 /\n&SURF ID='FIRE', HRRPUA=500 /\n"
				+ "&SURF ID='BURNER', HRRPUA=100 /\n&OBST ID='Box1', XB=0.2,0.4,0.2,0.4,0,0.2, SURF_ID='FIRE' /\n")
				.getBytes(StandardCharsets.UTF_8));
		onEdt(() -> s_app.importFDSFile(in));
		return s_app.getMediator();
	}

	@Test
	public void deletingARequiredSurfaceAsksForItsReplacement() throws Exception {
		PyroMod mod = importModel();
		Surface fire = mod.getSurfaceMgr().find("FIRE", Surface.class, false);
		Surface burner = mod.getSurfaceMgr().find("BURNER", Surface.class, false);
		// When the "Replace surface" dialog shows, its first combo box is set to BURNER and OK is
		// pressed.
		Timer replace = answerWithOk("Replace surface",
				dlg -> ((guiComboBox<?>) find(dlg.getDialogPane(), guiComboBox.class).get(0)).setSelectedItem(burner));
		try {
			onEdt(() -> {
				mod.getSelectionModel().setSelection(Arrays.asList(fire));
				Actions.getDeleteAction().actionPerformed(null);
			});
		} finally {
			replace.stop();
		}
		// The replacement dialog is the only question: no message is shown.
		assertTrue(d_messages.toString(), d_messages.isEmpty());
		assertNull(mod.getSurfaceMgr().find("FIRE", Surface.class, false));
		Obstruction box = mod.getObstructions().find("Box1", Obstruction.class, false);
		assertNotNull(box);
		assertTrue(record(export(s_app), "OBST", "Box1").contains("SURF_ID='BURNER'"));
	}

	/** A statistic over a mesh can't be without it: deleting the mesh offers to delete the statistic too. */
	@Test
	public void deletingAMeshOffersToDeleteItsStatistic() throws Exception {
		PyroMod mod = importModel();
		Grid mesh = mod.getGridManager().find("M", Grid.class, false);
		GasMsrStat stat = new GasMsrStat("Mesh Temp", Quantity.TEMPERATURE.create());
		stat.setGeom(new StatGeom.GridGeom(mesh));
		boolean[] deleted = new boolean[1];
		onEdt(() -> {
			mod.getMsrStatMgr().add(stat);
			// The only prompt is closed by the message closer without agreeing, so the delete
			// returns false.
			deleted[0] = Actions.deleteObjects(mod, Arrays.asList(mesh));
		});
		assertFalse("the user did not agree", deleted[0]);
		assertEquals(1, d_messages.size());
		assertTrue(d_messages.get(0), d_messages.get(0).startsWith("These objects can't be without what is deleted")
				&& d_messages.get(0).contains("Mesh Temp"));
		// Neither the mesh nor the statistic is deleted.
		assertTrue(mod.getGridManager().containsDeep(mesh) && mod.getMsrStatMgr().containsDeep(stat));
	}

	/** Opens Edit > New Object's dialog on the group, types the name and presses OK (then Cancel, if refused). */
	private static IPyroObject newObjectNamed(Composite<?> group, String name) throws Exception {
		// Every 100 ms the timer looks for a showing dialog; it stops on the first, so it acts
		// once.
		Timer filler = new Timer(100, null);
		filler.addActionListener(e -> {
			for (Window w : Window.getWindows())
				if (w instanceof guiDialog && w.isShowing()) {
					filler.stop();
					guiDialog dlg = (guiDialog) w;
					type(find(dlg.getDialogPane(), JTextField.class).get(0), name);
					dlg.getButton(guiDialog.OK).doClick();
					// A refused name leaves the dialog showing; Cancel then closes it, so
					// showNewDialog returns null.
					if (dlg.isShowing())
						dlg.getButton(guiDialog.CANCEL).doClick();
					return;
				}
		});
		filler.start();
		IPyroObject[] made = new IPyroObject[1];
		try {
			onEdt(() -> made[0] = TVEntryPoints.ep(group).showNewDialog(s_app.getMainFrame(), group));
		} finally {
			filler.stop();
		}
		return made[0];
	}

	@Test
	public void aNameOfOnlySpacesIsRefused() throws Exception {
		PyroMod mod = s_app.getMediator();
		assertNull(newObjectNamed(mod.getSurfaceMgr(), "   "));
		assertNull(newObjectNamed(mod.getPartList(), "   "));
		// Each group refuses with its own message, in the order they were tried.
		assertEquals(Arrays.asList("You must name the Surface.", "A name must be specified."), d_messages);
	}

	@Test
	public void aProtectedModelRefusesParametersAndAdditionalRecords() throws Exception {
		PyroMod mod = s_app.getMediator();
		RecordView view = s_app.getRecordView();
		// The record view's additional records pane, a private field.
		JTextPane additional = field(view, "d_unproc");
		boolean[] opened = new boolean[1];
		// Sets the flag only if the parameters dialog opens.
		Timer params = answerWithOk("Simulation Parameters", dlg -> opened[0] = true);
		try {
			onEdt(() -> {
				WriteProtect.addProtection(mod, "pw");
				// The view takes up the protection when it paints; the action is then refused with
				// a message.
				view.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
				Actions.getSimParamsAction().actionPerformed(null);
			});
		} finally {
			params.stop();
		}
		assertFalse(opened[0]);
		assertEquals(Arrays.asList("The model is write-protected."), d_messages);
		assertFalse(additional.isEditable());

		onEdt(() -> {
			WriteProtect.removeProtection(mod);
			// After protection is removed, a repaint makes the additional records editable again.
			view.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
		});
		assertTrue(additional.isEditable());
	}
}
