/*
 * Checks the PlanarSlice getters and which constructor arguments make two slices unequal. setUp
 * builds an X-axis slice at 1 m for density, with flow vector on and not cell-centered. Each
 * inequality case changes one argument; the last case matches all five.
 */
package eltabex.domain.output;

import junit.framework.TestCase;

import org.jscience.physics.units.SI;

import eltabex.EltaBex;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.units.UnitDouble;

public class SliceTest extends TestCase {
    static {
        // Runs once when the class loads, so an EltaBex instance exists before any setUp.
        new EltaBex();
    }

    private PlanarSlice d_slcfRec;

    public SliceTest(String name) {
        super(name);
    }

    protected void setUp() throws Exception {
        super.setUp();
        d_slcfRec = new PlanarSlice(0, new UnitDouble(1.0, SI.METER), Quantity.DENSITY.create(), true, false);
    }

    public void testGetAttributes() {
        final int plane = d_slcfRec.getPlane();
        // assertSame on a small boxed int passes because Integer.valueOf caches values from -128
        // to 127; the booleans below box to the shared Boolean constants.
        assertSame(0, plane);

        final UnitDouble loc = d_slcfRec.getLocation();
        assertEquals(1.0, loc.getValue(SI.METER), 0.0);

        final IQuantity quant = d_slcfRec.getQuantity();
        assertEquals(Quantity.DENSITY, quant.get());

        final boolean fv = d_slcfRec.includeFlowVector();
        assertSame(true, fv);

        final boolean centered = d_slcfRec.isCellCentered();
        assertSame(false, centered);
    }

    public void testEquals() {
        assertFalse(new PlanarSlice(1, new UnitDouble(1.0, SI.METER), Quantity.DENSITY.create(), true, false).equals(d_slcfRec));
        assertFalse(new PlanarSlice(0, new UnitDouble(2.0, SI.METER), Quantity.DENSITY.create(), true, false).equals(d_slcfRec));
        assertFalse(new PlanarSlice(0, new UnitDouble(1.0, SI.METER), Quantity.TEMPERATURE.create(), true, false).equals(d_slcfRec));
        assertFalse(new PlanarSlice(0, new UnitDouble(1.0, SI.METER), Quantity.DENSITY.create(), false, false).equals(d_slcfRec));
        new PlanarSlice(0, new UnitDouble(1.0, SI.METER), Quantity.DENSITY.create(), true, true);
        // Passes with a separately created density quantity, so equality depends on the quantity's
        // value, not its instance.
        assertTrue(new PlanarSlice(0, new UnitDouble(1.0, SI.METER), Quantity.DENSITY.create(), true, false).equals(d_slcfRec));
    }
}
