/*
 * Checks reactions and surfaces on their own. It covers reaction defaults, and imprint copying
 * settings but not the name. It also covers the fallback and undo when a fuel dependency is
 * removed, and surface equality, copies, custom properties and icon caching.
 */
package eltabex.domain.reaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.Collections;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.Test;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;

/** The rules of reactions and surfaces. */
public class ReactionSurfaceTest {
	@Test
	public void reactionDefaultsAndImprint() {
		Reaction r = new Reaction("REAC");
		// A new reaction has a critical flame temperature of 1427 °C, a sheet HRRPUA of 200000
		// W/m², a default radiative fraction and EPUMO2 as its energy type.
		assertEquals(1427, r.getCritFlameTemp().getValue(SI.CELSIUS), 1e-9);
		assertEquals(200000, r.getHrrpuaSheet().getValue(SI.WATT.divide(SI.METER.pow(2))), 1e-6);
		assertTrue(r.getRadiativeFraction().isDefault());
		assertEquals(Reaction.EnergyRelease.EPUMO2, r.getEnergyType());

		Reaction other = new Reaction("OTHER");
		other.setFuelComp(8, 3, 0, 0);
		other.setYields(0.01, 0.02);
		other.setRadiativeFraction(new UnitDouble(0.3, Unit.ONE));
		// imprint copies the other reaction's fuel composition, yields and radiative fraction, so
		// the fraction becomes constant, but the name stays REAC.
		r.imprint(other);
		assertEquals(3, r.getC(), 0);
		assertEquals(0.02, r.getSootYield(), 0);
		assertTrue(r.getRadiativeFraction().isConstant());
		assertEquals("REAC", r.getName());
	}

	@Test
	public void removedFuelFallsBackToTheDefaultFuel() {
		Reaction r = new Reaction("REAC");
		ExSpec fuel = ExSpecList.getDefaultFuel(true);
		r.setFuel(fuel);
		DepList deps = new DepList();
		// The snapshot records the fuel as a REQUIRED dependency in its first entry.
		r.takeDepSnapshot(deps);
		assertEquals(DLink.REQUIRED, deps.getDeps().get(0).v1);

		// Replacing the fuel with null puts in a fuel named like getDefaultFuel(false)'s; undo
		// then restores the very same fuel object.
		Task t = r.taskReplaceDep(fuel, null);
		t.run();
		assertEquals(ExSpecList.getDefaultFuel(false).getName(), r.getFuel().getName());
		t.undo();
		assertSame(fuel, r.getFuel());
	}

	@Test
	public void surfaceDefaultsColorAndCustomProps() {
		Surface s = new Surface("WALL");
		// A new surface has a basic description and is not predefined, while one named INERT
		// matches the INERT predefined surface.
		assertTrue(Surface.isBasicDesc(s.getSurfDesc()));
		assertEquals(new Color(255, 204, 102), s.getColor());
		assertFalse(s.isPredefined());
		assertTrue(new Surface("INERT").isPredefined(PredefSurf.INERT));

		s.setColor(Color.RED);
		assertEquals(Color.RED, s.getColor());
		// Color takes part in equality, so a red WALL differs from a new WALL.
		assertNotEquals("color is part of equality", new Surface("WALL"), s);

		CustomFDSProps props = new CustomFDSProps(Collections.singletonMap("EMISSIVITY", "0.8"));
		s.setCustomFDSProps("SURF", props);
		assertEquals(props, s.getCustomFDSProps());
		Surface copy = s.clone();
		assertEquals(s, copy);
		assertEquals(2, s.getIcons(16, 16).length);
		// The icon pair is cached: repeated calls give the same array until setColor changes the
		// color, after which a different one is returned.
		assertSame("icons are kept until the color changes", s.getIcons(16, 16), s.getIcons(16, 16));
		Object before = s.getIcons(16, 16);
		s.setColor(Color.BLUE);
		assertNotEquals(before, s.getIcons(16, 16));
	}
}
