/*
 * Opens each output dialog on a new model, fills in its table or fields as a user would, and then
 * either presses OK through pressOK or runs the dialog's save task directly. Each test then checks
 * the model's output lists, the exported FDS text and, for some tests, the record view. During
 * every test, a Timer from closeMessages closes message boxes and collects their text in
 * d_messages, which the rule tests at the end compare against. After each test, that timer is
 * stopped and every remaining JDialog is disposed. Exported numbers are read through numbers,
 * which handles scientific notation and array index suffixes.
 */
package eltabex.gui.output;

import static eltabex.gui.ManagerDlgTesting.button;
import static eltabex.gui.ManagerDlgTesting.closeMessages;
import static eltabex.gui.ManagerDlgTesting.find;
import static eltabex.gui.ManagerDlgTesting.onEdt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.jscience.physics.units.SI;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.output.GasMsrStat;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.geom.AABoxGeomEditor;
import eltabex.recordview.RecordView;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;

/**
 * Output > Slices, 3D Slices, Boundary Quantities, Isosurfaces, Plot3D,
 * Statistics and Profiles: each dialog's save into the model and the FDS
 * records that result, then the rules the dialogs check.
 */
public class OutputDialogsTest
{
	private static EltaBex s_app;

	/**
	 * The yes and no texts that the tables' flag columns hold, so cells are set to the same
	 * localised text the dialog shows.
	 */
	private static final String YES = Intl.intl("YES");
	private static final String NO = Intl.intl("NO");

	/** The messages shown (and closed) during a test. */
	private final List<String> d_messages = new ArrayList<String>();
	/** Closes the message boxes a test opens, noting their messages. */
	private Timer d_closer;

	@BeforeClass
	public static void openMainFrame()
	{
		s_app = new EltaBex(false);
		s_app.showMainFrame();
	}

	@AfterClass
	public static void closeMainFrame()
	{
		s_app.getMainFrame().dispose();
	}

	@Before
	public void newModel() throws Exception
	{
		onEdt(() -> s_app.newModel());
		// Starts collecting messages after the new model exists, so each test's list holds only
		// its own dialogs' messages.
		d_closer = closeMessages(d_messages);
	}

	@After
	public void closeDialogs()
	{
		// Disposes any dialog a test left open, including one left behind by a failed assertion.
		d_closer.stop();
		for (Window w : Window.getWindows())
			if (w instanceof JDialog)
				w.dispose();
	}

	private static PyroMod model()
	{
		return s_app.getMediator();
	}

	/**
	 * Shows the dialog modally and presses OK once it shows (on the event
	 * thread); when OK doesn't close it (the values are refused), Cancel
	 * does.
	 *
	 * @return what doModal() returned
	 */
	private static int pressOK(guiDialog dlg)
	{
		// Ticks every 150 ms. A tick does nothing while the dialog is not yet showing, or while a
		// dialog it owns, such as a refusal message, is still open. The first tick that passes
		// presses OK, and any later tick presses Cancel. A refused dialog therefore still closes,
		// doModal returns the Cancel result, and the test's check for OK fails instead of waiting
		// forever.
		int[] presses = new int[1];
		Timer presser = new Timer(150, e -> {
			if (!dlg.isShowing())
				return;
			// wait for the messages of a refused OK to be closed
			for (Window w : Window.getWindows())
				if (w != dlg && w instanceof JDialog && w.isShowing() && w.getOwner() == dlg)
					return;
			if (presses[0]++ == 0)
				dlg.getButton(guiDialog.OK).doClick();
			else
				dlg.getButton(guiDialog.CANCEL).doClick();
		});
		presser.start();
		try
		{
			return dlg.doModal();
		}
		finally
		{
			// Stopped even if doModal throws, so no clicks reach a later dialog.
			presser.stop();
		}
	}

	/** The FDS file exported for the open model. */
	private static String exported() throws Exception
	{
		// The temporary file is removed when the JVM exits. The export is read back as UTF-8.
		File out = File.createTempFile("output", ".fds");
		out.deleteOnExit();
		s_app.exportFDSFile(out);
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	/** The records the view shows, once it has drawn itself (on the event thread, as Swing wants). */
	private static String records() throws Exception
	{
		RecordView view = s_app.getRecordView();
		String[] text = new String[1];
		onEdt(() -> {
			// An off-screen 400 × 300 image gives the view a Graphics to paint on, and the text is
			// read only after that paint.
			view.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
			text[0] = ((JTextComponent) view.getModelRecords()).getText();
		});
		return text[0];
	}

	private static UnitDouble m(double v)
	{
		return new UnitDouble(v, SI.METER);
	}

	/** The table's row showing the quantity (its text in the column). */
	private static int rowOf(TableModel table, int col, String text)
	{
		// Compares String.valueOf of each cell, so non-text cells match by their string form. It
		// throws an AssertionError if no row matches.
		for (int r = 0; r < table.getRowCount(); r++)
			if (text.equals(String.valueOf(table.getValueAt(r, col))))
				return r;
		throw new AssertionError("No row " + text);
	}

	/**
	 * The numbers a parameter of the first record starting with the text
	 * holds (written in the number format in use: scientific by default).
	 */
	private static double[] numbers(String fds, String recordStart, String name)
	{
		int at = fds.indexOf(recordStart);
		assertTrue(fds, at >= 0);
		// The record runs from its start to the next slash. The parameter must follow whitespace
		// or a comma and may carry an index such as (1:2). Its value is a comma list, and a
		// trailing comma is dropped before the split. For example, "PBZ=1.5000000E000," gives
		// [1.5].
		String rec = fds.substring(at, fds.indexOf('/', at));
		Matcher m = Pattern.compile("[\\s,]" + name + "(?:\\(\\d+:\\d+\\))?=([-+0-9.Ee,]+)").matcher(rec);
		assertTrue(rec, m.find());
		String[] parts = m.group(1).replaceAll(",$", "").split(",");
		double[] values = new double[parts.length];
		for (int i = 0; i < parts.length; i++)
			values[i] = Double.parseDouble(parts[i]);
		return values;
	}

	// ======================= each dialog's save ==================================

	@Test
	public void slicesDialogSavesPlanarSlices() throws Exception
	{
		int[] result = new int[1];
		onEdt(() -> {
			SlcfDialog dlg = new SlcfDialog(s_app.getMainFrame());
			TableModel t = find(dlg.getDialogPane(), guiTable.class).get(0).getModel();
			// Row 0 is a Z plane at 1.5 m for temperature with both flags set to NO. Row 1 is an X
			// plane at 0.5 m for velocity with both flags set to YES, which the export below shows
			// as VECTOR and CELL_CENTERED.
			t.setValueAt("Z", 0, 0);
			t.setValueAt(m(1.5), 0, 1);
			t.setValueAt(Quantity.TEMPERATURE.create(), 0, 2);
			t.setValueAt(NO, 0, 3);
			t.setValueAt(NO, 0, 4);
			t.setValueAt("X", 1, 0);
			t.setValueAt(m(0.5), 1, 1);
			t.setValueAt(Quantity.VELOCITY.create(), 1, 2);
			t.setValueAt(YES, 1, 3);
			t.setValueAt(YES, 1, 4);
			result[0] = pressOK(dlg);
		});
		assertEquals(guiDialog.OK, result[0]);
		List<PlanarSlice> slices = model().getSlcfList().flatten();
		assertEquals(2, slices.size());
		// The Z plane is stored as plane 2.
		assertEquals(2, slices.get(0).getPlane());
		assertEquals(1.5, slices.get(0).getLocation().getValue(SI.METER), 1e-9);
		assertTrue(slices.get(1).includeFlowVector());

		String fds = exported();
		assertArrayEquals(new double[] { 1.5 }, numbers(fds, "&SLCF QUANTITY='TEMPERATURE', PBZ=", "PBZ"), 1e-9);
		assertArrayEquals(new double[] { 0.5 },
				numbers(fds, "&SLCF QUANTITY='VELOCITY', VECTOR=.TRUE., CELL_CENTERED=.TRUE., PBX=", "PBX"), 1e-9);
		// The record view shows the same SLCF record as the export.
		assertTrue(records().contains("&SLCF QUANTITY='TEMPERATURE', PBZ="));
	}

	@Test
	public void slices3dDialogSavesVolumeSlices() throws Exception
	{
		int[] result = new int[1];
		onEdt(() -> {
			Slcf3dDialog dlg = new Slcf3dDialog(s_app.getMainFrame());
			TableModel t = find(dlg.getDialogPane(), guiTable.class).get(0).getModel();
			// The row holds the name, then the X, Y and Z extents as min and max pairs (0 to 1, 0
			// to 2, 0.5 to 3), then the quantity and two flags. The XB check below reads the
			// extents back in that order.
			Object[] row = { "Hot", m(0), m(1), m(0), m(2), m(0.5), m(3), Quantity.TEMPERATURE.create(), NO, YES };
			for (int c = 0; c < row.length; c++)
				t.setValueAt(row[c], 0, c);
			result[0] = pressOK(dlg);
		});
		assertEquals(guiDialog.OK, result[0]);
		List<VolumeSlice> slices = model().getSlcf3dList().flatten();
		assertEquals(1, slices.size());
		assertEquals("Hot", slices.get(0).getName());
		String fds = exported();
		String rec = "&SLCF QUANTITY='TEMPERATURE', CELL_CENTERED=.TRUE., XB=";
		assertArrayEquals(new double[] { 0, 1, 0, 2, 0.5, 3 }, numbers(fds, rec, "XB"), 1e-9);
		// The slice's name is exported as its FYI.
		assertTrue(fds, fds.contains("FYI='Hot'"));
	}

	@Test
	public void boundariesDialogSavesBoundaryQuantities() throws Exception
	{
		onEdt(() -> {
			BoundariesDlg dlg = new BoundariesDlg(s_app.getMainFrame(), model());
			TableModel t = dlg.getQuantitiesTable().getModel();
			// Column 1 holds each quantity's description, and column 0 is its check box.
			t.setValueAt(true, rowOf(t, 1, Quantity.WALL_TEMPERATURE.create().getDescription()), 0);
			t.setValueAt(true, rowOf(t, 1, Quantity.GAUGE_HEAT_FLUX.create().getDescription()), 0);
			assertTrue(dlg.isMsrSelected(Quantity.GAUGE_HEAT_FLUX.create()));
			// Runs the dialog's save task through the task manager under the dialog's own
			// description, instead of pressing OK.
			model().getTaskManager().exec(dlg.taskSaveValues(), dlg.getTaskDesc());
			dlg.dispose();
		});
		// The quantities are saved in the order they were checked.
		assertEquals(Arrays.asList(Quantity.WALL_TEMPERATURE.create(), Quantity.GAUGE_HEAT_FLUX.create()),
				new ArrayList<IQuantity>(model().getBoundaryOutput().getQuantities()));
		String fds = exported();
		assertTrue(fds, fds.contains("&BNDF QUANTITY='WALL TEMPERATURE'/"));
		assertTrue(fds, fds.contains("&BNDF QUANTITY='GAUGE HEAT FLUX', PROP_ID="));
		// Gauge heat flux also gets a PROP record with an emissivity of 0.9, which the test never
		// sets.
		assertArrayEquals(new double[] { 0.9 }, numbers(fds, "&PROP ID='BNDF_GAUGE_HEAT_FLUX'", "GAUGE_EMISSIVITY"),
				1e-9);
		assertTrue(records().contains("&BNDF QUANTITY='WALL TEMPERATURE'"));
	}

	@Test
	public void isosurfacesDialogSavesContours() throws Exception
	{
		int[] result = new int[1];
		onEdt(() -> {
			IsofDialog dlg = new IsofDialog(s_app.getMainFrame());
			TableModel t = find(dlg.getDialogPane(), guiTable.class).get(0).getModel();
			int row = rowOf(t, 1, Quantity.TEMPERATURE.create().getDescription());
			// Column 2 takes the list of contour values, 100 and 200 °C. Setting them ticks the
			// row's column 0 on its own.
			t.setValueAt(Arrays.asList(new UnitDouble(100, SI.CELSIUS), new UnitDouble(200, SI.CELSIUS)), row, 2);
			assertEquals(Boolean.TRUE, t.getValueAt(row, 0));
			result[0] = pressOK(dlg);
		});
		assertEquals(guiDialog.OK, result[0]);
		List<Isosurface> isofs = model().getIsofList().flatten();
		assertEquals(1, isofs.size());
		assertEquals(Quantity.TEMPERATURE.create(), isofs.get(0).getQuantity());
		// The VALUE list is written as the Celsius numbers.
		assertArrayEquals(new double[] { 100, 200 }, numbers(exported(), "&ISOF QUANTITY='TEMPERATURE'", "VALUE"), 1e-9);
	}

	@Test
	public void plot3dDialogSavesQuantitiesAndInterval() throws Exception
	{
		int[] result = new int[1];
		onEdt(() -> {
			Plot3dDlg dlg = new Plot3dDlg(s_app.getMainFrame(), "Plot3D", model().getPlot3d(), Plot3d.MAX_QUANTITIES,
					PyroPrefs.LastPl3dDlgSizeX, PyroPrefs.LastPl3dDlgSizeY);
			// Output has to be enabled first; the Reset button that follows only works once it is.
			button(dlg.getDialogPane(), Intl.intl("Enable Plot 3D Output")).doClick();
			// Reset (enabled with the output) clears the choice of FDS's default quantities
			dlg.getResetButton().doClick();
			assertTrue(dlg.getSelectedQuantities().isEmpty());
			dlg.selectQuantities(Arrays.asList(Quantity.TEMPERATURE.create(), Quantity.VELOCITY.create()));
			@SuppressWarnings("unchecked")
			ValueField<UnitDouble> interval = find(dlg.getDialogPane(), ValueField.class).get(0);
			interval.setValue(new UnitDouble(20, SI.SECOND));
			result[0] = pressOK(dlg);
		});
		assertEquals(guiDialog.OK, result[0]);
		assertEquals(Arrays.asList(Quantity.TEMPERATURE.create(), Quantity.VELOCITY.create()),
				new ArrayList<IQuantity>(model().getPlot3d().getQuantities()));
		assertEquals(20, model().getSimParams().getFileOutput().getDtPlot3dFile().getValue(SI.SECOND), 1e-9);
		String fds = exported();
		// The quantity list may carry a (1:2) index suffix, so the pattern accepts it with or
		// without one.
		assertTrue(fds, fds.matches("(?s).*PLOT3D_QUANTITY(\\(1:2\\))?='TEMPERATURE','VELOCITY'.*"));
		// The 20 s interval is written as DT_PL3D on the DUMP record.
		assertArrayEquals(new double[] { 20 }, numbers(fds, "&DUMP ", "DT_PL3D"), 1e-9);
	}

	@Test
	public void statisticsDialogSavesAStatistic() throws Exception
	{
		GasMsrStat stat = new GasMsrStat("Mean Temp", Quantity.TEMPERATURE.create());
		int[] result = new int[1];
		onEdt(() -> {
			// The statistic is added to the model before init, so the dialog edits an existing
			// member.
			model().getTaskManager().exec(new AddTask<IMeasurementStat>(model().getMsrStatMgr(), stat), "New Statistic");
			StatisticsDlg dlg = new StatisticsDlg(s_app.getMainFrame());
			dlg.init(model().getMsrStatMgr(), stat);
			StatisticsPanel panel = find(dlg.getDialogPane(), StatisticsPanel.class).get(0);
			// Choosing Mean and Maximum gives two statistics, exported as two DEVC records, the
			// first with the ID suffix _MEAN.
			button(panel, Intl.intl("Mean")).doClick();
			button(panel, Intl.intl("Maximum")).doClick();
			AABoxGeomEditor box = find(panel, AABoxGeomEditor.class).get(0);
			// A box from the origin to (2, 3, 4) m, exported as XB in min and max pairs per axis.
			box.load(new AABoxGeom(new javax.vecmath.Point3d(0, 0, 0), new javax.vecmath.Point3d(2, 3, 4), 0));
			panel.setModified(true);
			result[0] = pressOK(dlg);
		});
		assertEquals(guiDialog.OK, result[0]);
		assertEquals(2, stat.getStats().size());
		String fds = exported();
		assertTrue(fds, fds.contains("&DEVC ID='Mean Temp_MEAN', QUANTITY='TEMPERATURE', STATISTICS='MEAN'"));
		assertTrue(fds, fds.contains("STATISTICS='MAX'"));
		assertArrayEquals(new double[] { 0, 2, 0, 3, 0, 4 }, numbers(fds, "&DEVC ID='Mean Temp_MEAN'", "XB"), 1e-9);
	}

	@Test
	public void profilesDialogSavesSolidProfiles() throws Exception
	{
		onEdt(() -> {
			ProfListDlg dlg = new ProfListDlg(s_app.getMainFrame(), SI.METER);
			dlg.init(model().getProfList());
			TableModel t = find(dlg.getDialogPane(), guiTable.class).get(0).getModel();
			// The row holds the name, the X, Y and Z position as plain numbers, the orientation
			// Z+, and the quantity.
			Object[] row = { "Wall", 1.0, 2.0, 0.5, "Z+", Quantity.WALL_TEMPERATURE.create() };
			for (int c = 0; c < row.length; c++)
				t.setValueAt(row[c], 0, c);
			assertTrue(dlg.validateData(false, false));
			model().getTaskManager().exec(dlg.taskSaveTo(model(), model().getProfList()), "Save Solid Profiles");
			dlg.dispose();
		});
		List<ProfRec> profs = model().getProfList().flatten();
		assertEquals(1, profs.size());
		// The orientation Z+ is stored and exported as IOR 3.
		assertEquals(3, profs.get(0).getIOR());
		String fds = exported();
		assertTrue(fds, fds.contains("&PROF ID='Wall', QUANTITY='WALL TEMPERATURE', XYZ="));
		assertArrayEquals(new double[] { 1, 2, 0.5 }, numbers(fds, "&PROF ID='Wall'", "XYZ"), 1e-9);
		assertArrayEquals(new double[] { 3 }, numbers(fds, "&PROF ID='Wall'", "IOR"), 1e-9);
	}

	// ======================= the rules the dialogs check ===========================

	/** A row left empty (Insert Row, nothing typed) is refused by the dialogs whose table needs every cell. */
	@Test
	public void anEmptyRowIsRefused() throws Exception
	{
		onEdt(() -> {
			ProfListDlg prof = new ProfListDlg(s_app.getMainFrame(), SI.METER);
			prof.init(model().getProfList());
			// Each of the three dialogs gets a row of nulls as wide as its table and must refuse
			// it. The closer collects one message per dialog, in this order.
			for (guiDialog dlg : new guiDialog[] { new SlcfDialog(s_app.getMainFrame()),
					new Slcf3dDialog(s_app.getMainFrame()), prof })
			{
				DefaultTableModel t = (DefaultTableModel) find(dlg.getDialogPane(), guiTable.class).get(0).getModel();
				t.addRow(new Object[t.getColumnCount()]);
				// The true flag makes validation show its message, which the closer then collects.
				assertFalse(dlg.validateData(true, false));
				dlg.dispose();
			}
		});
		assertEquals(Arrays.asList("Please enter a value.", "Please enter a value.", "Please enter a value."), d_messages);
	}

	/** A plane of the model holds one slice of a quantity: the same slice twice is refused. */
	@Test
	public void aSlicePlaneIsRefusedTwice() throws Exception
	{
		boolean[] valid = new boolean[1];
		onEdt(() -> {
			SlcfDialog dlg = new SlcfDialog(s_app.getMainFrame());
			TableModel t = find(dlg.getDialogPane(), guiTable.class).get(0).getModel();
			// Both rows are a Y plane at 1 m for temperature. They differ only in column 4, yet
			// they are still refused as duplicates.
			for (int r = 0; r < 2; r++)
			{
				t.setValueAt("Y", r, 0);
				t.setValueAt(m(1), r, 1);
				t.setValueAt(Quantity.TEMPERATURE.create(), r, 2);
				t.setValueAt(NO, r, 3);
				t.setValueAt(r == 0 ? NO : YES, r, 4);
			}
			valid[0] = dlg.validateData(true, false);
			dlg.dispose();
		});
		assertFalse(valid[0]);
		assertTrue(d_messages.toString(), d_messages.get(0).contains("Duplicate"));
		// Nothing is saved when validation fails.
		assertTrue(model().getSlcfList().flatten().isEmpty());
	}
}
