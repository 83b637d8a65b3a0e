/*
 * Checks the model's bookkeeping: composite groups of sprinkler link models, uniqueness of volume
 * slices, name registration that follows renames and removals, and change events that reach the
 * model's observers, including the single event sent after updates are paused and resumed.
 */
package eltabex.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.Test;

import eltabex.PyroMod;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.output.Slice3dList;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.quantity.Quantity;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Groups, names and change events of the model. */
public class ModelTest {
	/**
	 * Every grid from this helper is a 1 by 2 by 3 meter box with 10 by 20 by 30 cells; only the
	 * name differs.
	 */
	private static Grid grid(String name) {
		return new Grid(name, new UnitPoint3D(new Point3d(0, 0, 0), SI.METER),
				new UnitPoint3D(new Point3d(1, 2, 3), SI.METER), 10, 20, 30);
	}

	@Test
	public void groupsHoldObjectsAndSubGroups() {
		SprinklerLinkModelMgr mgr = new SprinklerLinkModelMgr();
		mgr.addDefaults();
		assertEquals(4, mgr.flatten().size());
		SprinklerLinkModel storage = mgr.get("Generic Storage Link");
		assertNotNull(storage);
		assertEquals(93.33, storage.getActivationTemp().getValue(SI.CELSIUS), 1e-9);

		Composite<SprinklerLinkModel> sub = new Composite<SprinklerLinkModel>("Mine", SprinklerLinkModel.class);
		mgr.add(sub);
		// Adding the link to the sub-group moves it there: its parent becomes sub, the flattened
		// count stays 4, and get still finds it by name.
		sub.add(storage);
		assertSame(sub, storage.getParent());
		assertEquals("moved, not copied", 4, mgr.flatten().size());
		assertEquals(3, mgr.getChildren().size());
		assertSame(storage, mgr.get("Generic Storage Link"));

		// A second addDefaults adds nothing, even though one default now sits inside a sub-group.
		mgr.addDefaults();
		assertEquals("defaults are not added twice", 4, mgr.flatten().size());
		assertTrue(mgr.remove(sub));
		// Removing the sub-group also removes the link inside it from name lookup.
		assertNull(mgr.get("Generic Storage Link"));
	}

	@Test
	public void uniqueSlicesAndRegisteredNames() {
		Slice3dList slices = new Slice3dList();
		UnitDouble zero = new UnitDouble(0, SI.METER), one = new UnitDouble(1, SI.METER);
		VolumeSlice a = new VolumeSlice("a", zero, one, zero, one, zero, one, Quantity.TEMPERATURE.create(), false, false);
		slices.add(a);
		VolumeSlice same = new VolumeSlice("b", zero, one, zero, one, zero, one, Quantity.TEMPERATURE.create(), false, false);
		// Slice "b" has the same bounds and quantity as "a" and differs only in name, and isUnique
		// still reports false, so names are not part of the comparison.
		assertFalse(slices.isUnique(same));

		PyroMod mod = new PyroMod();
		Grid g = grid("Mesh01");
		mod.getGridManager().add(g);
		assertTrue(mod.getNames(Grid.class).isRegistered("Mesh01"));
		// Renaming a grid unregisters the old name and registers the new one; removing the grid
		// unregisters its name.
		g.setName("Mesh02");
		assertFalse(mod.getNames(g).isRegistered("Mesh01"));
		assertTrue(mod.getNames(g).isRegistered("Mesh02"));
		mod.getGridManager().remove(g);
		assertFalse(mod.getNames(g).isRegistered("Mesh02"));
	}

	@Test
	public void changesReachTheModelsObservers() {
		PyroMod mod = new PyroMod();
		final AtomicInteger events = new AtomicInteger();
		mod.getEvents().addObserver(e -> events.incrementAndGet());
		Grid g = grid("Mesh01");
		// changedEvt reports false for a grid that is not yet in a model.
		assertFalse("not in a model: no one to tell", g.changedEvt());

		mod.getGridManager().add(g);
		// Adding the grid to the model sends the first event.
		assertEquals(1, events.get());
		g.setGeom(GeomNodeUtil.newNode(new AABoxGeom(new AABox(0, 0, 0, 2, 2, 2))));
		assertEquals(2, events.get());
		// Setting a plain 2 meter box as the geometry sends a second event and keeps the 10 x
		// divisions.
		assertEquals("a plain box keeps the cells", 10,
				((Grid.GridGeom) g.getGeom().getLocalGeom()).xDivs);

		// While updates are paused, the two renames send nothing; resuming sends a single event,
		// so the count goes from 2 to 3.
		g.pauseUpdates();
		g.setName("a");
		g.setName("b");
		assertEquals(2, events.get());
		g.resumeUpdates();
		assertEquals("paused changes are sent as one", 3, events.get());
	}
}
