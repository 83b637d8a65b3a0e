package eltabex.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.mv.displays.IPyroDisplay;
import eltabex.mv.displays.RenderTarget;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;

/** A saved view restores its camera, in its mode, and clips the model to its section box. */
public class SavedViewTest {
	private PyroMod d_mod;
	private ModelView d_mv;
	private Obstruction d_near, d_far;

	/**
	 * Each box is 2 m in y and z and spans x0..x1 in x.
	 */
	private Obstruction box(String name, double x0, double x1) {
		return new Obstruction(name, GeomNodeUtil.newNode(new AABoxGeom(new Point3d(x0, 0, 0), new Point3d(x1, 2, 2), 0)),
				new Surface[] { d_mod.getSurfaceMgr().get(PredefSurf.INERT) });
	}

	@Before
	public void makeView() throws Exception {
		d_mod = new PyroMod(true);
		// The boxes are 8 m apart in x: near spans 0..2, far 10..12.
		d_near = box("Near", 0, 2);
		d_far = box("Far", 10, 12);
		d_mod.getObstructions().add(d_near);
		d_mod.getObstructions().add(d_far);
		SwingUtilities.invokeAndWait(() -> {
			d_mv = new ModelView(d_mod);
			d_mv.getView().setSize(400, 300);
		});
	}

	@After
	public void dispose() throws Exception {
		SwingUtilities.invokeAndWait(() -> d_mv.dispose());
	}

	private static void assertSameCamera(CameraRecord expected, CameraRecord actual) {
		assertTrue(expected.loc.epsilonEquals(actual.loc, 1e-9));
		assertTrue(expected.ref.epsilonEquals(actual.ref, 1e-9));
		assertTrue(expected.up.epsilonEquals(actual.up, 1e-9));
		// The record's extra value must match as well as the three vectors.
		assertEquals(expected.extra, actual.extra, 1e-9);
	}

	@Test
	public void aSavedViewRestoresItsCameraInItsMode() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			d_mv.setViewMode(ModelView.MODE_2D);
			// Panned and zoomed away from the default, so the restored camera can be told apart
			// from a fresh one.
			d_mv.pan(30, -10);
			d_mv.zoom(2);
		});
		CameraRecord plan = d_mv.getView().getCamera().capture();
		View[] saved = new View[1];
		SwingUtilities.invokeAndWait(() -> saved[0] = d_mv.saveView("Plan"));

		SwingUtilities.invokeAndWait(() -> {
			d_mv.setViewMode(ModelView.MODE_3D);
			d_mv.orbit(100, 50);
		});
		// The 3D mode uses a perspective camera; applying the plan view must swap back to an
		// orthographic one.
		assertTrue(d_mv.getView().getCamera() instanceof PerspectiveCamera);
		SwingUtilities.invokeAndWait(() -> d_mv.applyView(saved[0]));
		assertSame(ModelView.MODE_2D, d_mv.getViewMode());
		assertTrue(d_mv.getView().getCamera() instanceof OrthoCamera);
		assertSameCamera(plan, d_mv.getView().getCamera().capture());

		// the view's camera stays as the model changes
		SwingUtilities.invokeAndWait(() -> d_mod.getObstructions().add(box("Later", 20, 30)));
		// Adding an object must not move the restored camera.
		assertSameCamera(plan, d_mv.getView().getCamera().capture());
		// until the view is reset: all is seen again
		SwingUtilities.invokeAndWait(() -> d_mv.resetView());
		// After a reset the reference point is the model's centre in x: the boxes now span 0..30,
		// so 15.
		assertEquals(15, d_mv.getView().getCamera().getReference().x, 1e-9);
	}

	@Test
	public void aSavedViewClipsTheModelToItsSectionBox() throws Exception {
		View cut = new View("Cut");
		cut.set(View.PROP_CAMERA, d_mv.captureCamera());
		// through the near box, away from the far one
		cut.set(View.PROP_SECTION_BOX, new SectionBox(new AABoxGeom(new Point3d(-1, -1, -1), new Point3d(5, 5, 1), 0)));
		// The section box spans x and y from -1 to 5 and z from -1 to 1. Its top at z = 1 cuts the
		// near box (z 0..2), and the far box at x 10..12 lies wholly outside it.
		SwingUtilities.invokeAndWait(() -> {
			d_mod.getViews().add(cut);
			d_mv.applyView(cut);
		});
		assertNotNull(d_mv.getClipping());
		assertTrue(d_mv.getDisplayManager().getDisplay(d_near).isShown());
		assertFalse(d_mv.getDisplayManager().getDisplay(d_far).isShown());
		// the near box is cut: it has caps
		List<IDisplayable> caps = new ArrayList<IDisplayable>();
		d_mv.getDisplayManager().getDisplay(d_near).getDisplayObjs(RenderTarget.CLIP_CAPS, caps);
		// Only the top face z = 1 crosses the near box; the box's other faces lie beyond it. Hence
		// one cap.
		assertEquals(1, caps.size());


		// a view without a box shows all again
		View whole = new View("Whole");
		// This view carries a camera but no section box, and is applied without being added to the
		// model.
		whole.set(View.PROP_CAMERA, d_mv.captureCamera());
		SwingUtilities.invokeAndWait(() -> d_mv.applyView(whole));
		// Applying it must clear the clipping and remove the near box's caps.
		assertNull(d_mv.getClipping());
		IPyroDisplay far = d_mv.getDisplayManager().getDisplay(d_far);
		assertTrue(far.isShown());
		caps.clear();
		d_mv.getDisplayManager().getDisplay(d_near).getDisplayObjs(RenderTarget.CLIP_CAPS, caps);
		assertTrue(caps.isEmpty());
	}
}
