/*
 * Builds device, HVAC, ramp, geometry and camera objects directly and checks their rules by
 * assertion. The five test methods share no state, so they can run in any order. Only the
 * ramp-input check needs a model, and it makes a fresh PyroMod each time it asks a profile for its
 * inputs.
 */
package eltabex.domain.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.Test;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.ViewMode;
import eltabex.unitsystem.SIUS;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Link models, HVAC leaks, variants and ramp inputs, device placement, camera views. */
public class DevicesTest {
	@Test
	public void linkModels() {
		// Two sprinkler links with the same value in the unit system's RTI unit and the same 68 °C
		// activation temperature, differing only in name.
		SprinklerLinkModel a = new SprinklerLinkModel("A", new UnitDouble(100, SIUS.getInstance().getRtiUnit()),
				new UnitDouble(68, SI.CELSIUS));
		SprinklerLinkModel b = new SprinklerLinkModel("B", new UnitDouble(100, SIUS.getInstance().getRtiUnit()),
				new UnitDouble(68, SI.CELSIUS));
		// propEquals ignores the name, while equals still tells the two apart; raising B's
		// activation temperature from 68 to 74 °C then breaks propEquals too.
		assertTrue("the same link under another name", a.propEquals(b));
		assertFalse(a.equals(b));
		b.setActivationTemp(new UnitDouble(74, SI.CELSIUS));
		assertFalse(a.propEquals(b));

		SmokeLinkModelMgr smoke = new SmokeLinkModelMgr();
		// A new manager has no default model until addDefaults runs, so the null check has to come
		// before that call.
		assertNull(smoke.getDefaultModel());
		smoke.addDefaults();
		// After addDefaults the manager holds five models, and the default is the one named on the
		// next line.
		assertEquals(5, smoke.flatten().size());
		assertEquals("Cleary Photoelectric P1", smoke.getDefaultModel().getName());
	}

	@Test
	public void hvacLeakDefaultsAndVentReplacement() {
		HvacLeak leak = new HvacLeak("LEAK1");
		// A fresh leak carries TYPE_ID LEAK, a zero leak area, a zero loss and no enthalpy
		// calculation.
		assertEquals("LEAK", leak.getProp("TYPE_ID"));
		assertEquals(0, leak.getLeakArea().getValue(SI.METER.pow(2)), 0);
		assertEquals(0, leak.getLoss().getValue(Unit.ONE), 0);
		assertFalse(leak.isEnthalpyCalc());

		Vent v1 = new Vent("V1", GeomNodeUtil.newNode(new Point(new Point3d())), null);
		Vent v2 = new Vent("V2", GeomNodeUtil.newNode(new Point(new Point3d())), null);
		leak.setVent1(v1);
		// The candidate set holds the other vent, the leak itself and null. Only the leak is
		// dropped as a replacement for its own vent, so v2 and null stay.
		Set<IPyroObject> candidates = new HashSet<IPyroObject>(Arrays.asList(v2, leak, null));
		leak.removeInvalidReplacements(v1, candidates);
		assertEquals(new HashSet<IPyroObject>(Arrays.asList(v2, null)), candidates);

		// taskReplaceDep only builds the task, and run does the swap: vent 1 goes from v1 to v2,
		// while vent 2, never set, stays null.
		leak.taskReplaceDep(v1, v2).run();
		assertSame(v2, leak.getVent1());
		assertNull(leak.getVent2());
	}

	@Test
	public void variantsAndRampInputs() {
		Ramp ramp = new Ramp(new ArrayList<Ramp.Entry>(), RampInputs.TIME, 28);
		Variant r = Variant.ramp(ramp);
		assertEquals(Variant.Type.RAMP, r.getType());
		// clone gives a variant equal to the first that holds its own ramp object, not the same
		// one.
		Variant copy = r.clone();
		assertEquals(r, copy);
		assertNotSame("a ramp is copied with its variant", r.val, copy.val);
		assertEquals(Variant.Type.CONSTANT, Variant.constant(2, SI.METER).getType());
		assertTrue(Variant.def().isDefault());

		// A profile listing HEAT then SIGNALS yields exactly two inputs in that order: HEAT
		// itself, then a SignalInput. A profile of TIME alone yields just the TIME input.
		DefRampProfile heat = new DefRampProfile("Heat", 28, DefRampProfile.Input.HEAT, DefRampProfile.Input.SIGNALS);
		List<IRampInput> inputs = new ArrayList<IRampInput>(heat.getRampInputs(new PyroMod()));
		assertSame("the profile's first input comes first", RampInputs.HEAT, inputs.get(0));
		assertTrue("signals without time offer the clock's time", inputs.get(1) instanceof SignalInput);
		assertEquals(2, inputs.size());
		assertEquals(Collections.singletonList(RampInputs.TIME),
				new ArrayList<IRampInput>(new DefRampProfile("Time", 28, DefRampProfile.Input.TIME).getRampInputs(new PyroMod())));
	}

	@Test
	public void placedDevicesFollowTransforms() {
		// A pure translation by (1, 2, 3), applied below to both kinds of placed point.
		Matrix4d move = new Matrix4d();
		move.setIdentity();
		move.setTranslation(new Vector3d(1, 2, 3));

		FreePointGeom free = new FreePointGeom(new FreePointLoc(new Point(new Point3d(1, 1, 1))));
		AABox b = free.transform(new TransformInfo(move), 0).getBoundingBox(new AABox());
		// The free point at (1, 1, 1) moves to (1+1, 1+2, 1+3) = (2, 3, 4), which is the minimum
		// corner of its one-point box.
		assertEquals(new Point3d(2, 3, 4), b.getMin());

		// An attached point at (0, 0, 1) m ends with its box's maximum at (0+1, 0+2, 1+3) = (1, 2,
		// 4), so it takes the same translation.
		AttachedPointGeom attached = new AttachedPointGeom(new AttachedPointLoc(
				new UnitPoint3D(new Point3d(0, 0, 1), SI.METER)));
		b = attached.transform(new TransformInfo(move), 0).getBoundingBox(new AABox());
		assertEquals(new Point3d(1, 2, 4), b.getMax());
	}

	@Test
	public void cameraViews() {
		// An orthographic camera 10 above the origin, looking down at it with Y up, starts in the
		// 2D view mode.
		CameraRecord rec = new CameraRecord(new Point3d(0, 0, 10), new Point3d(), new Vector3d(0, 1, 0), 1,
				new Point2d(), 0.1, 100, new OrthoCamera.FrustumRecord(5));
		CameraState view = new CameraState(rec);
		assertEquals(ViewMode.MV_2D, view.getViewMode());

		// Setting the geometry to a point at (1, 0, 10) moves the eye there and shifts the
		// reference point by the same (1, 0, 0). The viewing direction and the 2D mode are kept.
		view.setGeom(new Point(new Point3d(1, 0, 10)));
		assertEquals("the camera moves with its eye", new Point3d(1, 0, 10), view.getCameraRecord().loc);
		assertEquals(new Point3d(1, 0, 0), view.getCameraRecord().ref);
		assertEquals(ViewMode.MV_2D, view.getViewMode());
	}
}
