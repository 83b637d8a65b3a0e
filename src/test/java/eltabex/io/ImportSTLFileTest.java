package eltabex.io;

import static eltabex.gui.ManagerDlgTesting.export;
import static eltabex.gui.ManagerDlgTesting.field;
import static eltabex.gui.ManagerDlgTesting.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;

import org.jscience.physics.units.SI;
import org.junit.Test;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.Composite;
import eltabex.domain.geom.Obstruction;
import eltabex.gui.ImportSTLDlg;
import eltabex.gui.MainFrameTesting;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.UnitPoint3D;

/**
 * File > Import > STL: an ASCII file of two bodies and a binary file in
 * millimetres read into the open model as obstructions (through the import
 * dialog's options), exported as OBST records; then a bad STL file reports
 * its error.
 */
public class ImportSTLFileTest extends MainFrameTesting {
	private static File resource(String name) throws URISyntaxException {
		// The resource is resolved against this class's package.
		return new File(ImportSTLFileTest.class.getResource(name).toURI());
	}

	/** The options of the import dialog, for a file in the unit. */
	private static STLReader.Options options(ImportSTLDlg.FileUnit unit) throws ReflectiveOperationException {
		// The file only gives the dialog a name; the test reads nothing but its options, and the
		// dialog is disposed either way.
		ImportSTLDlg dlg = new ImportSTLDlg(s_app.getMainFrame(), new File("x.stl"));
		try {
			JComboBox<?> units = field(dlg, "d_unit");
			units.setSelectedItem(unit);
			return dlg.getOptions();
		} finally {
			dlg.dispose();
		}
	}

	@Test
	public void asciiBodiesBecomeObstructionsOfAGroup() throws Exception {
		onEdt(() -> {
			PyroMod mod = s_app.getMediator();
			File file = resource("two_tetras_ascii.stl");
			assertTrue(ImportSTLFile.importSTLFile(null, mod, file, options(ImportSTLDlg.FileUnit.M), false));

			// The bodies are grouped under a composite named after the file, without its
			// extension.
			Composite<?> group = mod.getObstructions().find("two_tetras_ascii", Composite.class, false);
			List<Obstruction> obsts = group.flatten(Obstruction.class);
			assertEquals(2, obsts.size());
			assertEquals("two_blocks", obsts.get(0).getName());
			// A second body of the same name gets the suffix "[1]".
			assertEquals("two_blocks[1]", obsts.get(1).getName());
			// The import leaves the new group as the whole selection.
			assertEquals(Arrays.asList(group), new ArrayList<Object>(mod.getSelectionModel().getSelection()));
			AABox first = obsts.get(0).getBounds(), second = obsts.get(1).getBounds();
			assertEquals(1, first.getMaxX() - first.getMinX(), 1e-9);
			// With the unit M, coordinates are kept as they are: the first body is 1 m wide and
			// the second starts at x = 3.
			assertEquals(3, second.getMinX(), 1e-9);

			String fds = export(s_app);
			assertTrue(fds, fds.contains("&OBST ID='two_blocks'"));
			assertTrue(fds, fds.contains("&OBST ID='two_blocks[1]'"));

			mod.getTaskManager().undo();
			assertFalse(mod.getObstructions().containsDeep(group));
		});
	}

	@Test
	public void binaryFileInMillimetresIsScaledToMetres() throws Exception {
		onEdt(() -> {
			PyroMod mod = s_app.getMediator();
			File file = resource("tetra_mm_binary.stl");
			// The format is told from the content, and this file is binary.
			assertEquals(STLReader.Type.BINARY, new STLReader(file, options(ImportSTLDlg.FileUnit.MM)).getType());
			assertTrue(ImportSTLFile.importSTLFile(null, mod, file, options(ImportSTLDlg.FileUnit.MM), false));

			Obstruction tetra = mod.getObstructions().find("tetra_mm_binary", Obstruction.class, false);
			AABox box = tetra.getBounds();
			assertEquals(0, box.getMinZ(), 1e-6);
			// Millimetres are scaled by 0.001, so the tetrahedron spans z from 0 to 1 m.
			assertEquals(1, box.getMaxZ(), 1e-6);
			assertEquals(4, tetra.getGeom().getNumPrims(1));
		});
	}

	/** The number of 0.1 m cells the OBST records of the FDS text cover, each checked to lie from lo to hi. */
	private static int cellsCovered(String fds, double[] lo, double[] hi) {
		int cells = 0;
		// [^/]* keeps the match inside one record, which ends at "/". The group holds the six XB
		// numbers.
		Matcher m = Pattern.compile("&OBST [^/]*XB=([-+0-9.Ee,]+)").matcher(fds);
		while (m.find()) {
			double[] xb = Arrays.stream(m.group(1).split(",")).mapToDouble(Double::parseDouble).toArray();
			// XB holds min and max for x, y and z in turn, so a / 2 picks the axis.
			for (int a = 0; a < 6; a++)
				assertTrue(m.group(), xb[a] > lo[a / 2] - 1e-6 && xb[a] < hi[a / 2] + 1e-6);
			// A 0.1 m cell is 0.001 m³, so volume × 1000 counts cells. For example, 0.4 × 0.4 ×
			// 0.4 × 1000 = 64, and rounding absorbs floating-point error.
			cells += Math.round((xb[1] - xb[0]) * (xb[3] - xb[2]) * (xb[5] - xb[4]) * 1000);
		}
		return cells;
	}

	/** An ASCII STL file of the first faces (two triangles each) of the cube from 0.2 to 0.6 m, x = 0.2 first. */
	private static File cubeFaces(int faces) throws IOException {
		double[] corners = { 0.2, 0.6 };
		StringBuilder stl = new StringBuilder("solid cube\n");
		for (int f = 0; f < faces; f++) {
			// f / 2 picks the axis and f % 2 the near (0.2) or far (0.6) face; u and v are the
			// other two axes.
			int axis = f / 2, u = (axis + 1) % 3, v = (axis + 2) % 3;
			double[][] quad = new double[4][3];
			for (int q = 0; q < 4; q++) {
				quad[q][axis] = corners[f % 2];
				// q runs round the square through (0,0), (1,0), (1,1), (0,1), so triangles 012 and
				// 023 cover it without overlap.
				quad[q][u] = corners[q == 1 || q == 2 ? 1 : 0];
				quad[q][v] = corners[q >= 2 ? 1 : 0];
			}
			for (int[] tri : new int[][] { { 0, 1, 2 }, { 0, 2, 3 } }) {
				// Normals are left at zero, so only the vertices give the faces.
				stl.append("facet normal 0 0 0\nouter loop\n");
				for (int t : tri)
					stl.append(String.format("vertex %s %s %s%n", quad[t][0], quad[t][1], quad[t][2]));
				stl.append("endloop\nendfacet\n");
			}
		}
		File file = File.createTempFile("cube", ".stl");
		file.deleteOnExit();
		Files.write(file.toPath(), stl.append("endsolid cube\n").toString().getBytes());
		return file;
	}

	/**
	 * On a 0.1 m mesh, a closed body is filled with the cells whose centres
	 * are in it; an open surface takes the cells it passes through, those
	 * above a cell plane it lies in, and none past its far edges.
	 */
	@Test
	public void closedBodiesAreFilledAndSurfacesTakeOneLayer() throws Exception {
		onEdt(() -> {
			PyroMod mod = s_app.getMediator();
			// 10 cells of 0.1 m along each axis of a 1 m cube.
			mod.getGridManager().add(new Grid("M", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(1, 1, 1, SI.METER),
					10, 10, 10));
			STLReader.Options opts = options(ImportSTLDlg.FileUnit.M);
			assertTrue(ImportSTLFile.importSTLFile(null, mod, cubeFaces(6), opts, false));
			double[] lo = { 0.2, 0.2, 0.2 };
			// The cube is 0.4 m, or 4 cells, on each side: 4³ = 64.
			assertEquals(64, cellsCovered(export(s_app), lo, new double[] { 0.6, 0.6, 0.6 }));
			// Undo removes the cube so the next count sees only the next import.
			mod.getTaskManager().undo();

			// the tetrahedron x, y, z >= 0, x + y + z <= 1 holds the centres of 165 cells
			assertTrue(ImportSTLFile.importSTLFile(null, mod, resource("tetra_mm_binary.stl"),
					options(ImportSTLDlg.FileUnit.MM), false));
			// Cell centres lie at (i + 0.5) / 10, and one is inside when i + j + k <= 8. There are
			// C(11, 3) = 165 such index triples.
			assertEquals(165, cellsCovered(export(s_app), new double[3], new double[] { 1, 1, 1 }));
			mod.getTaskManager().undo();

			assertTrue(ImportSTLFile.importSTLFile(null, mod, cubeFaces(1), opts, false));
			// The single face x = 0.2 takes the 4 × 4 layer of cells just above it, from 0.2 to
			// 0.3.
			assertEquals(16, cellsCovered(export(s_app), lo, new double[] { 0.3, 0.6, 0.6 }));
		});
	}

	@Test
	public void aBadFileReportsItsError() throws Exception {
		onEdt(() -> {
			PyroMod mod = s_app.getMediator();
			STLReader.Options opts = options(ImportSTLDlg.FileUnit.M);
			try {
				ImportSTLFile.readSTL(mod, resource("bad_vertex.stl"), opts);
				fail("a vertex that is not a number");
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Error on line 5:"));
				assertTrue(e.getMessage(), e.getMessage().contains("zero"));
			}

			byte[] bytes = Files.readAllBytes(resource("tetra_mm_binary.stl").toPath());
			File cut = File.createTempFile("cut", ".stl");
			cut.deleteOnExit();
			// Each binary STL facet takes 50 bytes, so cutting 60 leaves the last facet incomplete
			// and fewer facets than the header counts.
			Files.write(cut.toPath(), Arrays.copyOf(bytes, bytes.length - 60));
			try {
				ImportSTLFile.readSTL(mod, cut, opts);
				fail("a binary file cut short");
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("ended before"));
			}

			Files.write(cut.toPath(), "not an STL file".getBytes());
			// A file that cannot be read makes the import return false and add nothing, rather
			// than throw.
			assertFalse(ImportSTLFile.importSTLFile(null, mod, cut, opts, false));
			assertTrue(mod.getObstructions().flatten().isEmpty());
		});
	}
}
