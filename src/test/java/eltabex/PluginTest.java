/*
 * Checks that scripts in the plugins folder under the eltabex.home directory become menu actions.
 * The test writes a working script and a script with a syntax error, builds the application, and
 * expects exactly one action, named from the working script. Running that action renames the
 * model's single mesh to "Room1".
 */
package eltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.jscience.physics.units.SI;
import org.junit.Test;

import eltabex.domain.Grid;
import eltabex.gui.actions.Actions;
import thunderheadeng.gui.guiAction;
import thunderheadeng.units.UnitPoint3D;

/** The Plugins menu: one action per script of the install dir's plug-in folder. */
public class PluginTest {
	@Test
	public void pluginScriptRunsOnTheOpenModel() throws Exception {
		File home = Files.createTempDirectory("eltabex").toFile();
		File plugins = new File(home, "plugins");
		assertTrue(plugins.mkdir());
		Files.write(new File(plugins, "rename.js").toPath(), ("var plugin = {\n"
				+ "  name: 'Rename Meshes',\n"
				+ "  description: 'Names the meshes in order',\n"
				+ "  action: function(app) {\n"
				+ "    var grids = app.getMediator().getGridManager().flatten();\n"
				+ "    for (var i = 0; i < grids.size(); i++) grids.get(i).setName('Room' + (i + 1));\n"
				+ "  }\n};\n").getBytes(StandardCharsets.UTF_8));
		// The broken script stops after its opening brace; expecting exactly one action shows it
		// is skipped instead of stopping start-up.
		Files.write(new File(plugins, "broken.js").toPath(), "var plugin = {".getBytes(StandardCharsets.UTF_8));

		String old = System.getProperty("eltabex.home");
		// The property is set only while the application is constructed and restored in finally.
		// The plugin actions are read afterwards, so the test relies on them being loaded during
		// construction.
		System.setProperty("eltabex.home", home.getPath());
		EltaBex app;
		try {
			app = new EltaBex(false);
		} finally {
			if (old == null)
				System.clearProperty("eltabex.home");
			else
				System.setProperty("eltabex.home", old);
		}
		app.getMediator().getGridManager().add(new Grid("Mesh", new UnitPoint3D(0, 0, 0, SI.METER),
				new UnitPoint3D(1, 1, 1, SI.METER), 10, 10, 10));

		List<guiAction> actions = Actions.getPluginActions();
		assertEquals(1, actions.size());
		assertEquals("Rename Meshes", actions.get(0).getValue(guiAction.NAME));
		// The action receives a null event. The script names grids in list order, so the one grid
		// added above becomes "Room1".
		actions.get(0).actionPerformed(null);
		assertEquals("Room1", app.getMediator().getGridManager().flatten().get(0).getName());
	}
}
