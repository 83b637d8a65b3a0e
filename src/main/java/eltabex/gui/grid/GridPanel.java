/*
 * Lets the user enter the bounds of a box-shaped mesh in six length fields and then builds a Grid
 * from them using whichever creator panel is selected. The constructor makes one GridCreator per
 * requested type code. It passes their panels and a shared header of bound fields to the
 * superclass, whose selection index then picks the active creator in validateData, getGrid and
 * setValues. Validation runs the superclass checks first, then a min-below-max check for each
 * axis, then the selected creator's own checks. setValues loads an existing grid, or defaults when
 * there is none, into the fields and creators. A private focus policy moves through the fields
 * axis by axis.
 */
package eltabex.gui.grid;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeListener;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * GUI for user input of basic grid
 */
public class GridPanel extends CreateGridPanel {

    private static final long serialVersionUID = -8187637114237843941L;

    /**
     * Holds one creator per constructor argument, in the same order, so the superclass selection
     * index is also an index into this array.
     */
    private GridCreator[] d_creators;

    ValueField<UnitDouble> d_minX;
    ValueField<UnitDouble> d_minY;
    ValueField<UnitDouble> d_minZ;
    ValueField<UnitDouble> d_maxX;
    ValueField<UnitDouble> d_maxY;
    ValueField<UnitDouble> d_maxZ;

    /**
     * Axis codes taken by getMin and getMax.
     */
    public static final int X = 0;
    public static final int Y = 1;
    public static final int Z = 2;

    public GridPanel(Integer... creatorTypes) {
        super();

        assert (creatorTypes != null && creatorTypes.length > 0);

        d_minX = ValueFields.udFld(UnitSystem.getSource(X));
        d_minY = ValueFields.udFld(UnitSystem.getSource(X));
        d_minZ = ValueFields.udFld(UnitSystem.getSource(X));
        d_maxX = ValueFields.udFld(UnitSystem.getSource(X));
        d_maxY = ValueFields.udFld(UnitSystem.getSource(X));
        d_maxZ = ValueFields.udFld(UnitSystem.getSource(X));

        // Type code 0 gives a RegularGridCreator and code 1 a MeshmakerGridCreatorFDS. For
        // example, new GridPanel(0, 1) yields the regular panel at index 0 and the Meshmaker panel
        // at index 1.
        d_creators = new GridCreator[creatorTypes.length];
        for (int i = 0; i < creatorTypes.length; i++) {
            switch (creatorTypes[i]) {
            case 0:
                d_creators[i] = new RegularGridCreator(this);
                break;
            case 1:
                d_creators[i] = new MeshmakerGridCreatorFDS(this);
                break;
            default:
                assert (false);
            }
        }

        guiPanel panels[] = new guiPanel[creatorTypes.length];
        String panelNames[] = new String[creatorTypes.length];
        for (int i = 0; i < creatorTypes.length; i++) {
            panels[i] = d_creators[i].getPanel();
            panelNames[i] = d_creators[i].getPanelName();
        }
        // The header is built here, after the six fields exist, because getHeaderPanel lays those
        // fields out.
        setPanels(panels, getHeaderPanel(), panelNames);
    }

    @Override
    public boolean validateData(boolean showMessages, boolean highlight) {
        if (!super.validateData(showMessages, highlight)) {
            return false;
        }

        // ge compares with a 1e-06 margin, so a min equal to its max within that margin is
        // rejected as well as one above it.
        if (d_minX.getValue().ge(d_maxX.getValue(), 1e-06)) {
            return PyroGuiUtil.invalidateFld(this, showMessages, highlight,
                    d_minX, Intl.intl("Min X must be less than Max X."));
        }
        if (d_minY.getValue().ge(d_maxY.getValue(), 1e-06)) {
            return PyroGuiUtil.invalidateFld(this, showMessages, highlight,
                    d_minY, Intl.intl("Min Y must be less than Max Y."));
        }
        if (d_minZ.getValue().ge(d_maxZ.getValue(), 1e-06)) {
            return PyroGuiUtil.invalidateFld(this, showMessages, highlight,
                    d_minZ, Intl.intl("Min Z must be less than Max Z."));
        }

        // The bound checks run first, so the selected creator is asked only once the box itself
        // passed.
        return d_creators[super.getSelection()].validateData(showMessages,
                highlight);
    }

    public Grid getGrid() {
        UnitPoint3D min = new UnitPoint3D(d_minX.getValue(),
                d_minY.getValue(), d_minZ.getValue());
        UnitPoint3D max = new UnitPoint3D(d_maxX.getValue(),
                d_maxY.getValue(), d_maxZ.getValue());

        // The creator receives the box as two corner points and decides the cell layout inside it.
        return d_creators[super.getSelection()].createGrid(min, max);
    }

    public void setValues(Grid grid) {
        if (grid != null) {
            // The selection is fixed before the creators are filled. A grid that
            // RegularGridCreator reports as regular picks index 0; any other grid picks index 1.
            if (RegularGridCreator.isGridRegular(grid)) {
                super.setSelection(0);
            } else {
                super.setSelection(1);
            }
            d_minX.setValue(grid.getMinPoint().xu());
            d_minY.setValue(grid.getMinPoint().yu());
            d_minZ.setValue(grid.getMinPoint().zu());
            d_maxX.setValue(grid.getMaxPoint().xu());
            d_maxY.setValue(grid.getMaxPoint().yu());
            d_maxZ.setValue(grid.getMaxPoint().zu());
        } else {
            // With no grid, the fields default to a box from 0 to 1 on each axis in the X source
            // unit, and the first creator is selected.
            Unit unit = UnitSystem.getSource(X).getUnit();
            super.setSelection(0);
            d_minX.setValue(new UnitDouble(0.0, unit));
            d_minY.setValue(new UnitDouble(0.0, unit));
            d_minZ.setValue(new UnitDouble(0.0, unit));
            d_maxX.setValue(new UnitDouble(1.0, unit));
            d_maxY.setValue(new UnitDouble(1.0, unit));
            d_maxZ.setValue(new UnitDouble(1.0, unit));
        }

        // Only the selected creator receives the grid; each other creator is passed null in the
        // loop below.
        d_creators[super.getSelection()].setValues(grid);

        for (int i = 0; i < d_creators.length; i++) {
            if (i != getSelection()) {
                d_creators[i].setValues(null);
            }
        }
    }

    /**
     * The same listener is registered on all six fields, so an edit to any bound notifies it.
     */
    public void addBoundsValueChangeListener(PropertyChangeListener l) {
        d_minX.addValueChangeListener(l);
        d_minY.addValueChangeListener(l);
        d_minZ.addValueChangeListener(l);
        d_maxX.addValueChangeListener(l);
        d_maxY.addValueChangeListener(l);
        d_maxZ.addValueChangeListener(l);
    }

    private guiPanel getHeaderPanel() {
        guiPanel pn = new guiPanel(new GridBagLayout());
        // The header uses the CoordsFocusTP order instead of layout order, and marking the panel
        // as a policy provider makes that policy apply inside it.
        pn.setFocusTraversalPolicy(new CoordsFocusTP());
        pn.setFocusTraversalPolicyProvider(true);

        // The title spans two columns in row 0. Min fields sit in row 1 and max fields in row 2,
        // with labels in even columns and their fields in the odd column beside them.
        GridBagUtil.add(pn, new guiLabel(Intl.intl("Mesh Boundary:")), 0, 0, 2,
                1, 0, 0, 12, 0, 0, 0.0, 0.0,
                17);
        GridBagUtil.add(pn, new guiLabel(Intl.intl("Min X") + ":"), 0, 1, 1, 1,
                0, 18, 6, 12, 0, 0.0, 0.0,
                17);
        GridBagUtil.add(pn, d_minX, 1, 1, 1, 1, 0, 0,
                6, 12);
        GridBagUtil.add(pn, new guiLabel(Intl.intl("Min Y") + ":"), 2, 1, 1, 1,
                0, 0, 6, 12, 0, 0.0, 0.0,
                17);
        GridBagUtil.add(pn, d_minY, 3, 1, 1, 1, 0, 0,
                6, 12);
        GridBagUtil.add(pn, new guiLabel(Intl.intl("Min Z") + ":"), 4, 1, 1, 1,
                0, 0, 6, 12, 0, 0.0, 0.0,
                17);
        GridBagUtil.add(pn, d_minZ, 5, 1, 1, 1, 0, 0,
                6, 0);

        GridBagUtil.add(pn, new guiLabel(Intl.intl("Max X") + ":"), 0, 2, 1, 1,
                0, 18, 12, 12, 0, 0.0, 0.0,
                17);
        GridBagUtil.add(pn, d_maxX, 1, 2, 1, 1, 0, 0,
                12, 12);
        GridBagUtil.add(pn, new guiLabel(Intl.intl("Max Y") + ":"), 2, 2, 1, 1,
                0, 0, 12, 12, 0, 0.0, 0.0,
                17);
        GridBagUtil.add(pn, d_maxY, 3, 2, 1, 1, 0, 0,
                12, 12);
        GridBagUtil.add(pn, new guiLabel(Intl.intl("Max Z") + ":"), 4, 2, 1, 1,
                0, 0, 12, 12, 0, 0.0, 0.0,
                17);
        GridBagUtil.add(pn, d_maxZ, 5, 2, 1, 1, 0, 0,
                12, 0);

        return pn;
    }

    public Unit getUnit() {
        return EltaBex.getApp().getUnitSystem().getLengthUnit();
    }

    /**
     * Validates without messages or highlighting and returns null when the field fails, so callers
     * can read the input silently and test for null.
     */
    private UnitDouble tryGetVal(ValueField<UnitDouble> fld) {
        if (!fld.validateData(false, false)) {
            return null;
        }
        return fld.getValue();
    }

    public UnitDouble tryGetMinX() {
        return tryGetVal(d_minX);
    }

    public UnitDouble tryGetMinY() {
        return tryGetVal(d_minY);
    }

    public UnitDouble tryGetMinZ() {
        return tryGetVal(d_minZ);
    }

    public UnitDouble tryGetMaxX() {
        return tryGetVal(d_maxX);
    }

    public UnitDouble tryGetMaxY() {
        return tryGetVal(d_maxY);
    }

    public UnitDouble tryGetMaxZ() {
        return tryGetVal(d_maxZ);
    }

    public UnitDouble getMin(int dir) {
        switch (dir) {
        case X:
            return d_minX.getValue();
        case Y:
            return d_minY.getValue();
        case Z:
            return d_minZ.getValue();
        default:
            // An unknown axis code gives positive infinity here and negative infinity from getMax,
            // which is an empty range.
            return new UnitDouble(Double.POSITIVE_INFINITY,
                    UnitSystem.getSource(X).getUnit());
        }
    }

    public UnitDouble getMax(int dir) {
        switch (dir) {
        case X:
            return d_maxX.getValue();
        case Y:
            return d_maxY.getValue();
        case Z:
            return d_maxZ.getValue();
        default:
            return new UnitDouble(Double.NEGATIVE_INFINITY, UnitSystem
                    .getSource(X).getUnit());
        }
    }

    /**
     * Give focus to the x component of the min box.
     */
    public void giveFocus() {
        d_minX.requestFocusInWindow();
    }

    /**
     * Tab order pairs each axis: minX, maxX, minY, maxY, minZ, maxZ. There is no successor after
     * maxZ and no predecessor before minX, and any other component leads to minX.
     */
    private class CoordsFocusTP extends FocusTraversalPolicy {
        @Override
        public Component getComponentAfter(Container areaPn, Component comp) {
            if (comp.equals(d_minX)) {
                return d_maxX;
            } else if (comp.equals(d_maxX)) {
                return d_minY;
            } else if (comp.equals(d_minY)) {
                return d_maxY;
            } else if (comp.equals(d_maxY)) {
                return d_minZ;
            } else if (comp.equals(d_minZ)) {
                return d_maxZ;
            } else if (comp.equals(d_maxZ)) {
                // Returning null ends traversal within this policy at the last field instead of
                // wrapping around to minX.
                return null;
            } else {
                return d_minX;
            }
        }

        @Override
        public Component getComponentBefore(Container areaPn, Component comp) {
            if (comp.equals(d_minX)) {
                return null;
            } else if (comp.equals(d_maxX)) {
                return d_minX;
            } else if (comp.equals(d_minY)) {
                return d_maxX;
            } else if (comp.equals(d_maxY)) {
                return d_minY;
            } else if (comp.equals(d_minZ)) {
                return d_maxY;
            } else if (comp.equals(d_maxZ)) {
                return d_minZ;
            } else {
                // A component outside the six fields falls back to minX in both directions.
                return d_minX;
            }
        }

        @Override
        public Component getDefaultComponent(Container paramContainer) {
            return d_minX;
        }

        @Override
        public Component getLastComponent(Container paramContainer) {
            return d_maxZ;
        }

        @Override
        public Component getFirstComponent(Container paramContainer) {
            return d_minX;
        }
    }
}
