/*
 * Builds a floor through the floor dialog on the event thread, answering the New Floor and
 * background image dialogs with timers. It then checks what OK saved, where the image's corner
 * falls, the exported floors file, and what one undo reverses. The image is a blank 40 by 20 pixel
 * PNG written to a temporary file.
 */
package eltabex.gui;

import static eltabex.gui.ManagerDlgTesting.answerWithOk;
import static eltabex.gui.ManagerDlgTesting.button;
import static eltabex.gui.ManagerDlgTesting.field;
import static eltabex.gui.ManagerDlgTesting.onEdt;
import static eltabex.gui.ManagerDlgTesting.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.Timer;
import javax.vecmath.Point3d;

import org.junit.Test;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.ModelImage;
import eltabex.geom.Geometry;
import eltabex.gui.actions.ExportPyroFloorsAction;
import eltabex.mv.displays.FloorDisplayManager;

/**
 * Model > Floors: a new floor made in the dialog, its elevation and
 * background image (chosen in the "..." dialog) saved on it by OK, laid where
 * the dialog said and exported with the floors; undo takes the edit back.
 */
public class FloorManagerDlgTest extends MainFrameTesting {
	@Test
	public void backgroundImageIsStoredOnTheFloor() throws Exception {
		File png = File.createTempFile("plan", ".png");
		png.deleteOnExit();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);

		onEdt(() -> {
			PyroMod mod = s_app.getMediator();
			FloorManagerDlg dlg = new FloorManagerDlg(s_app.getMainFrame());
			try {
				dlg.init(mod.getFloorManager(), null);
				// The New Floor dialog is accepted unchanged as soon as it opens.
				Timer answer = answerWithOk("New Floor", d -> {});
				try {
					button(dlg, "New...").doClick();
				} finally {
					answer.stop();
				}
				assertEquals(1, mod.getFloorManager().flatten().size());
				Floor floor = mod.getFloorManager().flatten().get(0);

				FloorEditor editor = field(dlg, "d_editor");
				FloorBGImageEditor bgEditor = field(editor, "d_bgImage");
				// The elevation is typed with its unit, as 3.5 m.
				type(field(editor, "d_elevation"), "3.5 m");
				// The image dialog's title carries the floor's name. Its fields are filled by
				// reflection with the file, position, rotation, width and opacity.
				answer = answerWithOk("Background Image of " + floor.getName(), d -> {
					try {
						type(field(d, "d_file"), png.getPath());
						type(field(d, "d_x"), "1 m");
						type(field(d, "d_y"), "2 m");
						type(field(d, "d_rotation"), "90");
						type(field(d, "d_width"), "8 m");
						type(field(d, "d_opacity"), "0.5");
					} catch (ReflectiveOperationException e) {
						throw new AssertionError(e);
					}
				});
				try {
					bgEditor.getEditButton().doClick();
				} finally {
					answer.stop();
				}
				// The image dialog's OK leaves the floor unchanged; the main dialog's OK is what
				// saves the image onto it.
				assertNull("saved by OK only", floor.getBgImage());
				button(dlg, "OK").doClick();
				assertFalse(dlg.isVisible());

				assertEquals(3.5, floor.getElevation().get(Geometry.LU), 1e-9);
				ModelImage image = floor.getBgImage();
				assertEquals(png.getPath(), image.getImage().getFilename());
				assertEquals(0.5, image.getOpacity(), 0);
				// 40 x 20 px, 8 m wide (so 4 m high), turned a quarter from (1, 2): its top right corner at (1 - 4, 2 + 8)
				Point3d[] corners = FloorDisplayManager.getImageCorners(floor);
				// The corner also lies at the floor's 3.5 m elevation.
				assertTrue(corners[2].toString(), corners[2].epsilonEquals(new Point3d(-3, 10, 3.5), 1e-9));

				File out = File.createTempFile("floors", ".pyrofloors");
				out.deleteOnExit();
				// The floors file is read back as UTF-8 text and searched for the opacity.
				ExportPyroFloorsAction.writeFloorsFile(out, mod.getFloorManager());
				String json = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
				assertTrue(json, json.contains("\"opacity\":0.5"));

				// One undo takes back both the image and the elevation, so OK applied them as a
				// single undoable step.
				mod.getTaskManager().undo();
				assertNull(floor.getBgImage());
				assertEquals(0, floor.getElevation().get(Geometry.LU), 1e-9);
			} finally {
				dlg.dispose();
			}
		});
	}
}
