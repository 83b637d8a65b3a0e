/*
 * Collects a base point and per-axis scale factors for scaling the selected objects, on top of the
 * move/copy mode, preview and undo handling that TransformDialog supplies. The constructor builds
 * the base-point and scale panels and stacks them under the inherited mode panel. It then installs
 * a tab order that fixes the path around the center button. Only after that does it call init,
 * which pushes the objects' center into the base fields through setBase. Each preview or commit
 * calls taskTransform, which reads the current field values into a ScaleTask.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.swing.JButton;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.ScaleTask;
import eltabex.domain.tasks.TransformTask;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;

public class ScaleDialog extends TransformDialog
{
    private static final long serialVersionUID = 1518400242791892604L;

    private final ValueField<Double> d_bx;
    private final ValueField<Double> d_by;
    private final ValueField<Double> d_bz;
    private final JButton d_centerButton;

    private final ValueField<Double> d_sx;
    private final ValueField<Double> d_sy;
    private final ValueField<Double> d_sz;
    /**
     * Length unit of the application's unit system, read once at construction. The base fields
     * show and accept values in this unit, and the base-point heading displays it.
     */
    private final Unit d_lu = ((EltaBex)Application.getApp()).getUnitSystem().getLengthUnit();
    /**
     * Button at index 1 of the dialog's button row. Focus moves here from the center button and
     * back.
     */
    private JButton d_okButton;

    public ScaleDialog(PyroMod mediator, Collection<? extends IPyroObject> objs)
    {
        super(Intl.intl("Scale Objects"), mediator, objs, true, true);
        d_bx = ValueFields.doubleFld(0.0);
        d_by = ValueFields.doubleFld(0.0);
        d_bz = ValueFields.doubleFld(0.0);
        // Kept so the focus policy compares against the same button instance that is placed in the
        // base panel.
        d_centerButton = getCenterForBaseButton();
        d_okButton = super.getButton(1);

        // All three scale factors share one range bounded at zero, and each defaults to 1.0, so an
        // untouched axis keeps its size.
        DoubleVR vr = DoubleVR.above(0.0, false);
        d_sx = ValueFields.doubleFld(1.0, vr);
        d_sy = ValueFields.doubleFld(1.0, vr);
        d_sz = ValueFields.doubleFld(1.0, vr);

        int COLS = 6;
        d_bx.setColumns(COLS);
        d_by.setColumns(COLS);
        d_bz.setColumns(COLS);

        d_sx.setColumns(COLS);
        d_sy.setColumns(COLS);
        d_sz.setColumns(COLS);

        guiLabel baseXLbl = new guiLabel("X:");
        guiLabel baseYLbl = new guiLabel("Y:");
        guiLabel baseZLbl = new guiLabel("Z:");

        guiLabel scaleXLbl = new guiLabel("X:");
        guiLabel scaleYLbl = new guiLabel("Y:");
        guiLabel scaleZLbl = new guiLabel("Z:");

        TitleSeparator baseTS = new TitleSeparator(Intl.intl("Base Point") +
                " (" + d_lu + ")");
        TitleSeparator scaleTS = new TitleSeparator(Intl.intl("Scale"));

        guiPanel basePanel = new guiPanel(new GridBagLayout());
        int y = 0;
        GridBagUtil.add(basePanel, baseTS, 0, y, 6, 1, 0, 0, 6, 0, 2, 1.0, 0.0, 17);
        y++;
        GridBagUtil.add(basePanel, baseXLbl, 0, y, 1, 1, 0, 12, 6, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(basePanel, d_bx, 1, y, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, 17);
        y++;
        GridBagUtil.add(basePanel, baseYLbl, 0, y, 1, 1, 0, 12, 6, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(basePanel, d_by, 1, y, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, 17);
        // The center button sits in the Y row, so plain container order would visit it before Z.
        // CustomFocusTraversalPolicy corrects that.
        GridBagUtil.add(basePanel, getCenterForBaseButton(), 2, y, 1, 1, 0, 6, 6, 6, 0, 0.0, 0.0, 17);
        y++;
        GridBagUtil.add(basePanel, baseZLbl, 0, y, 1, 1, 0, 12, 6, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(basePanel, d_bz, 1, y, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, 17);

        guiPanel scalePanel = new guiPanel(new GridBagLayout());
        y = 0;
        y++;
        GridBagUtil.add(scalePanel, scaleTS, 0, y, 6, 1, 0, 0, 6, 0, 2, 1.0, 0.0, 17);
        y++;
        GridBagUtil.add(scalePanel, scaleXLbl, 0, y, 1, 1, 0, 12, 0, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(scalePanel, d_sx, 1, y, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(scalePanel, scaleYLbl, 2, y, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(scalePanel, d_sy, 3, y, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(scalePanel, scaleZLbl, 4, y, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(scalePanel, d_sz, 5, y, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);

        guiPanel pane = super.getDialogPane();
        pane.setLayout(new GridBagLayout());
        y = 0;
        GridBagUtil.add(pane, getModePanel(), 0, y, 1, 1, 0, 0, 6, 0, 2, 1.0, 0.0, 17);
        y++;
        GridBagUtil.add(pane, scalePanel, 0, y, 1, 1, 0, 0, 6, 0, 2, 1.0, 0.0, 17);
        y++;
        GridBagUtil.add(pane, basePanel, 0, y, 1, 1, 0, 0, 6, 0, 2, 1.0, 0.0, 17);

        // Wraps the policy already in effect, so only the base-point path changes and other
        // forward and backward steps are delegated to it.
        setFocusTraversalPolicy(new CustomFocusTraversalPolicy(
                getFocusTraversalPolicy()));

        // Must come after every field exists, because init calls the overridden setBase, which
        // writes into d_bx, d_by and d_bz.
        super.init();
    }

    @Override
    protected String getTaskDesc()
    {
        // A copy count above zero means copy mode is selected, so the description becomes
        // Copy/Scale; move mode gives zero.
        return getNumCopies() > 0 ? Intl.intl("Copy/Scale Objects") :
            Intl.intl("Scale Objects");
    }

    private UnitPoint3D getBasePoint()
    {
        // The coordinates are interpreted in d_lu, the same unit the fields display.
        return new UnitPoint3D(
                d_bx.getValue(),
                d_by.getValue(),
                d_bz.getValue(),
                d_lu);
    }

    private Tuple3d getScale()
    {
        // Factors are read fresh on each call, so a preview and the final OK each use the values
        // present at that moment.
        return new Vector3d(d_sx.getValue(), d_sy.getValue(), d_sz.getValue());
    }

    @Override
    protected void setBase(UnitPoint3D basePoint)
    {
        // Converts the incoming point into d_lu before display, so a center held in another unit
        // still shows in the dialog's unit.
        d_bx.setValue(basePoint.x(d_lu));
        d_by.setValue(basePoint.y(d_lu));
        d_bz.setValue(basePoint.z(d_lu));
    }

    @Override
    protected TransformTask taskTransform(Collection<? extends IPyroObject> objs)
    {
        final UnitPoint3D basePoint = getBasePoint();
        final Tuple3d scale = getScale();

        // getNumCopies returns 0 in move mode, and that value goes to the task with the base point
        // and factors.
        return new ScaleTask(getMediator(), objs, getNumCopies(),
                basePoint, scale);
    }

    /**
     * Overrides tab order only among base Y, base Z, the center button and OK. The first component
     * and all other steps come from the wrapped policy.
     */
    private class CustomFocusTraversalPolicy
    extends ContainerOrderFocusTraversalPolicy
    {
        private static final long serialVersionUID = -2723723486849775357L;
        private final FocusTraversalPolicy oldPolicy;

        public CustomFocusTraversalPolicy(FocusTraversalPolicy oldPolicy)
        {
            this.oldPolicy = oldPolicy;
        }

        @Override
        public Component getComponentAfter(Container container, Component component)
        {
            // Forward path is Y, then Z, then the center button, then OK, so the button is reached
            // after all three coordinates.
            if (component.equals(d_by))
                return d_bz;
            if (component.equals(d_bz))
                return d_centerButton;
            if (component.equals(d_centerButton))
                return d_okButton;
            return oldPolicy.getComponentAfter(container, component);
        }

        @Override
        public Component getComponentBefore(Container container, Component component)
        {
            // Backward path mirrors the forward one: OK, center button, Z, Y.
            if (component.equals(d_okButton))
                return d_centerButton;
            if (component.equals(d_centerButton))
                return d_bz;
            if (component.equals(d_bz))
                return d_by;
            return oldPolicy.getComponentBefore(container, component);
        }

        @Override
        public Component getFirstComponent(Container container)
        {
            return oldPolicy.getFirstComponent(container);
        }
    }
}
