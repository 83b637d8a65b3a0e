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

import javax.swing.JComboBox;

import org.junit.Test;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.geom.Obstruction;
import eltabex.gui.ImportSTLDlg;
import eltabex.gui.MainFrameTesting;

import thunderheadeng.geometry.AABox;

/**
 * File > Import > STL: an ASCII file of two bodies and a binary file in
 * millimetres read into the open model as obstructions (through the import
 * dialog's options), exported as OBST records; then a bad STL file reports
 * its error.
 */
public class ImportSTLFileTest extends MainFrameTesting {
	private static File resource(String name) throws URISyntaxException {
		return new File(ImportSTLFileTest.class.getResource(name).toURI());
	}

	/** The options of the import dialog, for a file in the unit. */
	private static STLReader.Options options(ImportSTLDlg.FileUnit unit) throws ReflectiveOperationException {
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

			Composite<?> group = mod.getObstructions().find("two_tetras_ascii", Composite.class, false);
			List<Obstruction> obsts = group.flatten(Obstruction.class);
			assertEquals(2, obsts.size());
			assertEquals("two_blocks", obsts.get(0).getName());
			assertEquals("two_blocks[1]", obsts.get(1).getName());
			assertEquals(Arrays.asList(group), new ArrayList<Object>(mod.getSelectionModel().getSelection()));
			AABox first = obsts.get(0).getBounds(), second = obsts.get(1).getBounds();
			assertEquals(1, first.getMaxX() - first.getMinX(), 1e-9);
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
			assertEquals(STLReader.Type.BINARY, new STLReader(file, options(ImportSTLDlg.FileUnit.MM)).getType());
			assertTrue(ImportSTLFile.importSTLFile(null, mod, file, options(ImportSTLDlg.FileUnit.MM), false));

			Obstruction tetra = mod.getObstructions().find("tetra_mm_binary", Obstruction.class, false);
			AABox box = tetra.getBounds();
			assertEquals(0, box.getMinZ(), 1e-6);
			assertEquals(1, box.getMaxZ(), 1e-6);
			assertEquals(4, tetra.getGeom().getNumPrims(1));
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
			Files.write(cut.toPath(), Arrays.copyOf(bytes, bytes.length - 60));
			try {
				ImportSTLFile.readSTL(mod, cut, opts);
				fail("a binary file cut short");
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("ended before"));
			}

			Files.write(cut.toPath(), "not an STL file".getBytes());
			assertFalse(ImportSTLFile.importSTLFile(null, mod, cut, opts, false));
			assertTrue(mod.getObstructions().flatten().isEmpty());
		});
	}
}
