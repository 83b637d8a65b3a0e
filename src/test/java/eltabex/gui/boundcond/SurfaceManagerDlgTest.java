/*
 * Tests the surface and material manager dialogs by building them directly on the event thread,
 * filling their panels and calling their validateData and preSave methods. For each test, a timer
 * from ManagerDlgTesting.closeMessages closes any message box and records its text in d_messages,
 * so a test can assert exactly which warnings appeared, or that none did. clickThenFill handles
 * modal sub-dialogs: a Swing timer finds the dialog once it shows and fills it in while the click
 * that opened it is still blocked. The tests then check what the dialogs wrote into the model's
 * materials and surfaces, an undo through the task manager, and, in one case, the exported FDS
 * text.
 */
package eltabex.gui.boundcond;

import static eltabex.gui.ManagerDlgTesting.button;
import static eltabex.gui.ManagerDlgTesting.closeMessages;
import static eltabex.gui.ManagerDlgTesting.find;
import static eltabex.gui.ManagerDlgTesting.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;
import javax.vecmath.Point3d;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.gui.NewDlg;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiTable;

/**
 * Model > Edit Surfaces (and the materials of its layers), through the
 * dialogs' own save paths, and the rules they check.
 */
public class SurfaceManagerDlgTest {
	private static EltaBex s_app;

	/** The messages shown (and closed) during a test. */
	private final List<String> d_messages = new ArrayList<String>();
	/** Closes the message boxes a test opens, noting their messages. */
	private Timer d_closer;

	@BeforeClass
	public static void openMainFrame() {
		s_app = new EltaBex(false);
		// The dialogs are parented to the main frame, so it is shown once for the class.
		s_app.showMainFrame();
	}

	@AfterClass
	public static void closeMainFrame() {
		s_app.getMainFrame().dispose();
	}

	@Before
	public void newModel() throws Exception {
		// Runs newModel on the event thread and waits, so the test reads the mediator only after
		// the call has finished.
		SwingUtilities.invokeAndWait(() -> s_app.newModel());
		// A new closer per test, bound to this test's message list.
		d_closer = closeMessages(d_messages);
	}

	@After
	public void closeDialogs() {
		d_closer.stop();
		for (Window w : Window.getWindows())
			if (w instanceof JDialog)
				w.dispose();
	}

	/**
	 * Clicks the button, which opens a modal dialog of the type; once it
	 * shows, the action fills it in (and presses OK).
	 */
	private static <T extends guiDialog> void clickThenFill(AbstractButton button, Class<T> type, Consumer<T> action) {
		// The timer fires on the event thread, which keeps pumping events inside the modal
		// dialog's loop, so it can find the dialog while doClick is blocked; the listener is added
		// after construction because it refers to the timer itself.
		Timer filler = new Timer(100, null);
		filler.addActionListener(e -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing()) {
					// Stopping first keeps the timer from firing again while the action runs,
					// since the action may open a nested modal dialog that pumps events.
					filler.stop();
					action.accept(type.cast(w));
					// If the action leaves the dialog open, for example because OK was refused,
					// disposing it lets doClick return.
					if (w.isShowing())
						w.dispose();
				}
		});
		filler.start();
		try {
			button.doClick();
		} finally {
			// Also stops the timer when no dialog of the type ever showed.
			filler.stop();
		}
	}

	/** A new material named as given, made through Edit Materials > New. */
	private static void newMaterial(MaterialManagerDlg dlg, String name) {
		clickThenFill(button(dlg.getDialogPane(), "New..."), NewDlg.class, nd -> {
			// The first text field of the New dialog is the name.
			find(nd.getDialogPane(), guiTextField.class).get(0).setText(name);
			nd.getButton(guiDialog.OK).doClick();
		});
	}

	private static String export(PyroMod mod) throws Exception {
		File out = File.createTempFile("surfaces", ".fds");
		out.deleteOnExit();
		// Writes the application's whole current model.
		s_app.exportFDSFile(out);
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void newLayeredSurfaceOfTwoMaterialsIsSavedAndExported() throws Exception {
		PyroMod mod = s_app.getMediator();
		onEdt(() -> {
			// Edit Materials: two materials, the first given its density
			MaterialManagerDlg mats = new MaterialManagerDlg(s_app.getMainFrame(), mod);
			mats.init(mod.getMaterialMgr(), null);
			newMaterial(mats, "GYPSUM");
			MaterialPanel matPnl = find(mats.getDialogPane(), MaterialPanel.class).get(0);
			// The density goes into the panel showing the material just made, and is read back
			// from GYPSUM in the same unit index 4.
			matPnl.d_density.setValue(SIUS.newud(930, 4));
			newMaterial(mats, "INSULATION");
			// preSave puts the dialog's materials into the model's material manager, which is read
			// below.
			assertTrue(mats.preSave());
			mats.dispose();
		});
		Material gypsum = mod.getMaterialMgr().get("GYPSUM");
		Material insulation = mod.getMaterialMgr().get("INSULATION");
		assertNotNull(gypsum);
		assertNotNull(insulation);
		assertEquals(930, gypsum.getDensity().getValue(SIUS.unit(4)), 1e-9);

		onEdt(() -> {
			SurfaceManagerDlg dlg = new SurfaceManagerDlg(s_app.getMainFrame());
			dlg.init(mod.getSurfaceMgr(), null);
			// New...: a layered surface named Wall (one layer of the first material)
			clickThenFill(button(dlg.getDialogPane(), "New..."), NewSurfaceDlg.class, nd -> {
				find(nd.getDialogPane(), guiTextField.class).get(0).setText("Wall");
				// Picks a type in the New dialog so the surface is made as LAYERED, as the next
				// assertion checks.
				nd.d_typeRB.setSelected(true);
				nd.d_type.setSelectedItem(SurfacePanel.Kind.LAYERED);
				nd.getButton(guiDialog.OK).doClick();
			});
			Surface wall = mod.getSurfaceMgr().get("Wall");
			assertNotNull(wall);
			SurfacePanel pnl = find(dlg.getDialogPane(), SurfacePanel.class).get(0);
			assertEquals(SurfacePanel.Kind.LAYERED, pnl.d_kind.getSelectedItem());

			// the first layer 12.7 mm thick; a second layer of insulation, its materials chosen in the composition dialog
			pnl.d_layers.d_table.setValueAt(0.0127, 0, 0);
			SurfacePanelEditCompDlg comp = new SurfacePanelEditCompDlg(Collections.emptyList(), mod.getMaterialMgr());
			guiTable table = find(comp.getDialogPane(), guiTable.class).get(0);
			((DefaultTableModel) table.getModel()).addRow(new Object[] { 1.0, "INSULATION" });
			// A single row with mass fraction 1.0 passes the composition check.
			assertTrue(comp.validateData(false, false));
			// Adds a second layer, 0.05 thick, made of the component built in the composition
			// dialog.
			pnl.d_layers.addRow(0.05, comp.getSurfComponent());
			comp.dispose();

			// OK
			assertTrue(dlg.validateData(true, true));
			dlg.dispose();
		});
		assertTrue(d_messages.toString(), d_messages.isEmpty());

		Surface wall = mod.getSurfaceMgr().get("Wall");
		assertTrue(wall.getSurfDesc() instanceof LayeredSurfDesc);
		SurfComposition layers = ((LayeredSurfDesc) wall.getSurfDesc()).d_surfComp;
		assertEquals(2, layers.getLayers().size());
		assertEquals(0.0127, layers.getLayers().get(0).d_thickness.getValue(SIUS.unit(0)), 1e-12);
		// Identity comparison: the layers must refer to the manager's own Material objects, not to
		// copies.
		assertTrue(layers.getLayers().get(0).getComponents().get(0).d_material == gypsum);
		assertTrue(layers.getLayers().get(1).getComponents().get(0).d_material == insulation);

		// an obstruction of the surface, and the FDS file
		onEdt(() -> mod.getObstructions().add(new Obstruction("Partition",
				GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 0.1, 1), 0)),
				new Surface[] { wall })));
		String fds = export(mod);
		String surf = record(fds, "&SURF ID='Wall'");
		assertTrue(fds, surf.contains("MATL_ID"));
		// GYPSUM must appear before INSULATION in the record, keeping the order of the layers.
		assertTrue(surf, surf.indexOf("'GYPSUM'") >= 0 && surf.indexOf("'INSULATION'") > surf.indexOf("'GYPSUM'"));
		assertTrue(surf, surf.contains("THICKNESS"));
		// (?s) lets . match across line breaks, so DENSITY=9.3 may appear anywhere in the record.
		assertTrue(fds, record(fds, "&MATL ID='GYPSUM'").matches("(?s).*DENSITY=9\\.3.*"));
		assertFalse(fds, record(fds, "&MATL ID='INSULATION'").isEmpty());
	}

	/** The record of the file that starts as given, up to its closing slash; empty when there is none. */
	private static String record(String fds, String start) {
		// For example, from "&SURF ID='Wall', ... /" the result runs from the ampersand through
		// the first slash after it.
		int from = fds.indexOf(start);
		if (from < 0)
			return "";
		int end = fds.indexOf('/', from);
		// With no slash, the record runs to the end of the text.
		return fds.substring(from, end < 0 ? fds.length() : end + 1);
	}

	@Test
	public void aLayerMustHaveAPositiveThickness() throws Exception {
		PyroMod mod = s_app.getMediator();
		Material mat = new Material("CONCRETE");
		mod.getMaterialMgr().add(mat);
		// One layer 0.2 thick, made entirely (mass fraction 1) of CONCRETE.
		SurfComposition.SurfLayer layer = new SurfComposition.SurfLayer(SIUS.newud(0.2, 0),
				Collections.singletonList(new SurfComposition.SurfLayer.SurfComponent(1, mat)), null);
		Surface slab = new Surface("Slab");
		slab.setSurfDesc(new LayeredSurfDesc(null, null, new SurfComposition(Collections.singletonList(layer), null),
				null, null, false, null, eltabex.domain.boundcond.surf.TempRegulation.newDefault()));
		mod.getSurfaceMgr().add(slab);
		onEdt(() -> {
			SurfaceManagerDlg dlg = new SurfaceManagerDlg(s_app.getMainFrame());
			// Passing the slab selects it, so the panel shows its layer.
			dlg.init(mod.getSurfaceMgr(), slab);
			SurfacePanel pnl = find(dlg.getDialogPane(), SurfacePanel.class).get(0);
			// Both zero and a negative thickness are refused; these panel checks add no message,
			// since exactly one message is counted below, and it comes from the dialog check.
			for (double bad : new double[] { 0, -0.01 }) {
				pnl.d_layers.d_table.setValueAt(bad, 0, 0);
				assertFalse("thickness " + bad, pnl.validateData(false, false));
			}
			// OK refuses it, and tells why
			assertFalse(dlg.validateData(true, true));
			// 0.25 is accepted and committed, and is read back below.
			pnl.d_layers.d_table.setValueAt(0.25, 0, 0);
			assertTrue(pnl.validateData(false, false));
			assertTrue(dlg.validateData(true, true));
			dlg.dispose();
		});
		assertEquals(1, d_messages.size());
		assertTrue(d_messages.get(0), d_messages.get(0).contains("thickness of layer 1 must be positive"));
		SurfComposition comp = ((LayeredSurfDesc) slab.getSurfDesc()).d_surfComp;
		assertEquals(0.25, comp.getLayers().get(0).d_thickness.getValue(SIUS.unit(0)), 1e-12);
	}

	@Test
	public void aLayersMassFractionsMustAddUpToOne() throws Exception {
		PyroMod mod = s_app.getMediator();
		mod.getMaterialMgr().add(new Material("WOOD"));
		mod.getMaterialMgr().add(new Material("WATER"));
		onEdt(() -> {
			SurfacePanelEditCompDlg comp = new SurfacePanelEditCompDlg(Collections.emptyList(), mod.getMaterialMgr());
			guiTable table = find(comp.getDialogPane(), guiTable.class).get(0);
			DefaultTableModel rows = (DefaultTableModel) table.getModel();
			// 0.5 + 0.3 = 0.8, so the first check fails with the mass-fraction message.
			rows.addRow(new Object[] { 0.5, "WOOD" });
			rows.addRow(new Object[] { 0.3, "WATER" });
			assertFalse(comp.validateData(false, false));
			// 0.5 + 0.5 now adds up to 1, but WOOD appears twice, which gives the duplicate
			// message.
			rows.setValueAt(0.5, 1, 0);
			rows.setValueAt("WOOD", 1, 1);
			assertFalse(comp.validateData(false, false));
			// Two different materials at 0.5 each pass, and this composition check adds no third
			// message.
			rows.setValueAt("WATER", 1, 1);
			assertTrue(comp.validateData(false, false));
			Collection<SurfComposition.SurfLayer.SurfComponent> comps = comp.getSurfComponent();
			assertEquals(2, comps.size());
			comp.dispose();
		});
		assertEquals(2, d_messages.size());
		assertTrue(d_messages.get(0), d_messages.get(0).contains("Mass fraction must add up to 1"));
		assertTrue(d_messages.get(1), d_messages.get(1).contains("Duplicate materials"));
	}

	@Test
	public void aBurnersHeatReleaseRateMustBePositive() throws Exception {
		PyroMod mod = s_app.getMediator();
		Surface burner = new Surface("Fire");
		// The burner's rate before the edit is the 1000 the undo check expects.
		burner.setSurfDesc(new BurnerSurfDesc());
		mod.getSurfaceMgr().add(burner);
		onEdt(() -> {
			SurfaceManagerDlg dlg = new SurfaceManagerDlg(s_app.getMainFrame());
			dlg.init(mod.getSurfaceMgr(), burner);
			SurfacePanel pnl = find(dlg.getDialogPane(), SurfacePanel.class).get(0);
			assertEquals(SurfacePanel.Kind.BURNER, pnl.d_kind.getSelectedItem());
			// Zero, negative and non-numeric text are all refused without showing a message, as
			// the empty list below shows.
			for (String bad : new String[] { "0", "-250", "hot" }) {
				pnl.d_burnerFire.d_hrrpua.setText(bad);
				assertFalse("HRRPUA " + bad, pnl.validateData(false, false));
			}
			pnl.d_burnerFire.d_hrrpua.setText("500");
			assertTrue(pnl.validateData(false, true));
			// The committed HRRPUA of 500 is read back in unit index 22, the same index used after
			// the undo.
			assertTrue(dlg.validateData(true, true));
			dlg.dispose();
		});
		assertTrue(d_messages.toString(), d_messages.isEmpty());
		HeatRelease hr = ((BurnerSurfDesc) burner.getSurfDesc()).d_heatRelease;
		assertTrue(hr.d_rate instanceof HeatRelease.HRRType);
		assertEquals(500, hr.d_rate.val.getValue(SIUS.unit(22)), 1e-9);
		// undone through the task manager
		onEdt(() -> mod.getTaskManager().undo());
		assertEquals(1000, ((BurnerSurfDesc) burner.getSurfDesc()).d_heatRelease.d_rate.val.getValue(SIUS.unit(22)), 1e-9);
	}

	@Test
	public void aMaterialsPropertiesMustBePhysical() throws Exception {
		PyroMod mod = s_app.getMediator();
		Material mat = new Material("STEEL");
		mod.getMaterialMgr().add(mat);
		onEdt(() -> {
			MaterialManagerDlg dlg = new MaterialManagerDlg(s_app.getMainFrame(), mod);
			dlg.init(mod.getMaterialMgr(), mat);
			MaterialPanel pnl = find(dlg.getDialogPane(), MaterialPanel.class).get(0);
			// Zero and negative densities are refused.
			for (String bad : new String[] { "0", "-7850" }) {
				pnl.d_density.setText(bad);
				assertFalse("density " + bad, pnl.validateData(false, false));
			}
			pnl.d_density.setText("7850");
			// An emissivity of 1.5 is refused and 0.7 is accepted.
			pnl.d_emissivity.setText("1.5");
			assertFalse(pnl.validateData(false, false));
			pnl.d_emissivity.setText("0.7");
			assertTrue(pnl.validateData(false, true));
			assertTrue(dlg.validateData(true, true));
			dlg.dispose();
		});
		assertTrue(d_messages.toString(), d_messages.isEmpty());
		// The accepted density and emissivity reach the Material object itself.
		assertEquals(7850, mat.getDensity().getValue(SIUS.unit(4)), 1e-9);
		assertEquals(0.7, mat.getEmissivity(), 1e-12);
	}
}
