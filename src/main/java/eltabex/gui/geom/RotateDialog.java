/*
 * Runs the rotate step of a transform dialog: the user picks an axis, an angle and a base point,
 * and the dialog turns these into a RotateTask. updateSelection reads the selection's degrees of
 * freedom and sets, for each axis, whether rotation is free, limited to 90-degree steps, or
 * blocked. updateControls runs on each axis change and swaps between a typed angle field and a
 * combo box of fixed angles. It also disables the base coordinate that lies along the chosen axis.
 * A custom focus order steps through the base point fields, the center button and the OK button in
 * visual order.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.RotateTask;
import eltabex.domain.tasks.TransformTask;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

public class RotateDialog extends TransformDialog {
    private static final long serialVersionUID = -5714521430471622522L;

    private final ValueField<UnitDouble> d_bx, d_by, d_bz;
    private final guiRadioButton d_ax, d_ay, d_az;
    private final JButton d_centerButton;
    private final guiComboBox<UnitDouble> d_angleCB;
    private final ValueField<UnitDouble> d_angle;
    /**
     * Kept only so the focus policy can move to and from the OK button.
     */
    private JButton d_okButton;

    private static enum RotType { FREE, ALIGNED, NONE }
    /**
     * Per-axis rotation rule set by updateSelection and read by updateControls.
     */
    private RotType d_allowedRotX, d_allowedRotY, d_allowedRotZ;
    
    public RotateDialog(PyroMod globalMediator,
                        Collection<? extends IPyroObject> selection) {
        super(Intl.intl("Rotate Objects"), globalMediator, selection, true, true);

        // The radio buttons share this listener so that changing the axis re-runs the field and
        // angle-control switching.
        ActionListener updateListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) { updateControls(); }
        };

        d_bx = ValueFields.udFld(0.0, SI.METER, UnitSystem.getSource(0));
        d_by = ValueFields.udFld(0.0, SI.METER, UnitSystem.getSource(0));
        d_bz = ValueFields.udFld(0.0, SI.METER, UnitSystem.getSource(0));

        d_centerButton = getCenterForBaseButton();
        // Fetched here so CustomFocusTraversalPolicy can route focus to this button.
        d_okButton = super.getButton(1);

        d_angle = ValueFields.udFld(new UnitDouble(0.0, UnitSystem.getSource(29).getUnit()), UnitSystem.getSource(29));

        d_bx.setColumns(8);
        d_by.setColumns(8);
        d_bz.setColumns(8);
        d_angle.setColumns(8);

        d_ax = new guiRadioButton("X");
        d_ay = new guiRadioButton("Y");
        // Z starts selected, so before any DOF check runs the rotation is about the vertical axis.
        d_az = new guiRadioButton("Z", true);

        d_ax.addActionListener(updateListener);
        d_ay.addActionListener(updateListener);
        d_az.addActionListener(updateListener);

        ButtonGroup bg = new ButtonGroup();
        bg.add(d_ax);
        bg.add(d_ay);
        bg.add(d_az);

        UnitDouble ud270 = new UnitDouble(-270.0, NonSI.DEGREE_ANGLE);
        UnitDouble ud180 = new UnitDouble(-180.0, NonSI.DEGREE_ANGLE);
        UnitDouble ud90n = new UnitDouble(-90.0, NonSI.DEGREE_ANGLE);
        UnitDouble ud0n  = new UnitDouble(0.0, NonSI.DEGREE_ANGLE);
        UnitDouble ud90  = new UnitDouble(90.0, NonSI.DEGREE_ANGLE);
        UnitDouble ud180p= new UnitDouble(180.0, NonSI.DEGREE_ANGLE);
        UnitDouble ud270p= new UnitDouble(270.0, NonSI.DEGREE_ANGLE);
        // Seven 90-degree steps from -270 to 270; the combo box offers only these when rotation is
        // limited to aligned steps.
        UnitDouble[] values = new UnitDouble[] { ud270, ud180, ud90n, ud0n, ud90, ud180p, ud270p };

        d_angleCB = new guiComboBox<UnitDouble>(values);
        d_angleCB.setVisible(false);
        // The hidden combo box's size is copied to the field so that swapping one for the other
        // does not shift the layout.
        d_angle.setPreferredSize(d_angleCB.getPreferredSize());

        guiPanel rotationPanel = new guiPanel();
        GridBagHelper gbc = new GridBagHelper(rotationPanel);

        gbc.addFilledRow(new TitleSeparator(Intl.intl("Rotation")));

        gbc.addIdentRow(new Object[] { Intl.intl("Axis:"), d_ax, d_ay, d_az, 0 });
        gbc.addIdentRow(new Object[] { Intl.intl("Angle:"), d_angle, 0, d_angleCB, 0 });

        gbc.finalizeRows();

        guiPanel pointPanel = new guiPanel();
        gbc = new GridBagHelper(pointPanel);

        gbc.addFilledRow(new TitleSeparator(Intl.intl("Base Point")));
        gbc.indent();
        gbc.addRow(new Object[] { Intl.intl("X:"), d_bx });
        gbc.addRow(new Object[] { Intl.intl("Y:"), d_by, d_centerButton });
        gbc.addRow(new Object[] { Intl.intl("Z:"), d_bz });

        gbc.finalizeRows();

        gbc = new GridBagHelper(super.getDialogPane());
        gbc.addFilledRow(getModePanel());
        gbc.addFilledRow(rotationPanel);
        gbc.addFilledRow(pointPanel);

        gbc.finalizeRows();

        // Wraps the existing policy so that components without a special case keep their default
        // focus order.
        setFocusTraversalPolicy(new CustomFocusTraversalPolicy(getFocusTraversalPolicy()));

        // Must run after every control exists, because it enables radio buttons and calls
        // updateControls. It also runs before super.init().
        updateSelection(selection);
        super.init();
    }

    protected String getTaskDesc() {
        // Any copy count above zero changes the task description to the copy-and-rotate wording.
        return getNumCopies() > 0 ? Intl.intl("Copy/Rotate Objects") : Intl.intl("Rotate Objects");
    }

    /**
     * Gets the base point the objects will be rotated around.
     * @return Base Point
     */
    private UnitPoint3D getBasePoint() {
        return new UnitPoint3D(d_bx.getValue(), d_by.getValue(), d_bz.getValue());
    }

    /**
     * Gets the objects rotation angle. 
     * @return Rotation Angle
     */
    private UnitDouble getRotateAngle() {
        // Reads whichever of the two angle controls is on screen. The combo box only holds
        // UnitDouble values, so the cast holds.
        if (d_angle.isVisible()) return d_angle.getValue();
        return (UnitDouble) d_angleCB.getSelectedItem();
    }

    /**
     * Gets the rotation axis
     * @return Rotation Axis
     */
    private Vector3d getRotateAxis() {
        if (d_ax.isSelected()) return GeomConstants.VEC3D_XPOS;
        else if (d_ay.isSelected()) return GeomConstants.VEC3D_YPOS;
        // Falls back to +Z whenever neither X nor Y is selected.
        return GeomConstants.VEC3D_ZPOS;
    }

    /**
     * Updates the dialog according to the new selection.  This involves
     * enabling and disabling certain radio buttons/fields as appropriate.
     * @param selection New selection
     */
    private void updateSelection(Collection<? extends IPyroObject> selection) {
        IDOF dof = getDOF();

        // Starts at FREE, so any DOF other than the three checked below leaves all axes free. A
        // wall DOF keeps only Z free, ALIGNED limits every axis to 90-degree steps, and NONE
        // blocks every axis.
        d_allowedRotX = d_allowedRotY = d_allowedRotZ = RotType.FREE;
        if (dof == IDOF.ALIGNED) {
            d_allowedRotX = d_allowedRotY = d_allowedRotZ = RotType.ALIGNED;
        }
        else if (dof == WallGeom.DOF) {
            d_allowedRotX = d_allowedRotY = RotType.NONE;
        }
        else if (dof == IDOF.NONE) {
            d_allowedRotX = d_allowedRotY = d_allowedRotZ = RotType.NONE;
        }

        // All buttons are enabled again first, so a button disabled for an earlier selection does
        // not stay disabled.
        d_ax.setEnabled(true);
        d_ay.setEnabled(true);
        d_az.setEnabled(true);
        if (d_allowedRotX == RotType.NONE) d_ax.setEnabled(false);
        if (d_allowedRotY == RotType.NONE) d_ay.setEnabled(false);
        if (d_allowedRotZ == RotType.NONE) d_az.setEnabled(false);

        updateControls();
    }

    /**
     * Updates the rotation region according to the rotation axis.
     */
    private void updateControls() {
        updateControls(d_ax, d_bx, d_allowedRotX);
        updateControls(d_ay, d_by, d_allowedRotY);
        updateControls(d_az, d_bz, d_allowedRotZ);
    }

    /**
     * For the selected axis, the base coordinate along that axis is disabled, because moving the
     * base point along the rotation axis does not change the rotation. The other two axes keep
     * their fields enabled.
     */
    private void updateControls(guiRadioButton button, ValueField<UnitDouble> field, RotType allowance) {
        if (!button.isSelected()) {
            field.setEnabled(true);
            return;
        }
        field.setEnabled(false);

        if (allowance == RotType.ALIGNED) {
            // Visibility acts as the mode flag: the switch and its rounding run only when the
            // combo box is not already showing. Repeated calls in the same mode therefore leave
            // the user's angle alone.
            if (!d_angleCB.isVisible()) {
                UnitDouble angle = getRotateAngle();
                // The current angle is passed to roundAngle with a 90-degree step, so the value
                // selected in the combo box lines up with its 90-degree entries.
                angle = theUtil.roundAngle(angle, new UnitDouble(90.0, NonSI.DEGREE_ANGLE), NonSI.DEGREE_ANGLE);
                d_angleCB.setSelectedItem(angle);
                d_angle.setVisible(false);
                d_angleCB.setVisible(true);
            }
        }
        else {
            assert allowance == RotType.FREE;
            if (!d_angle.isVisible()) {
                // Carries the combo box angle back into the free field, in degrees, before the
                // field is shown again.
                d_angle.setValue(((UnitDouble) d_angleCB.getSelectedItem()).getValue(NonSI.DEGREE_ANGLE));
                d_angleCB.setVisible(false);
                d_angle.setVisible(true);
            }
        }
    }

    protected void setBase(UnitPoint3D point) {
        // Each coordinate is copied with its unit into the matching base field.
        d_bx.setValue(point.xu());
        d_by.setValue(point.yu());
        d_bz.setValue(point.zu());
    }

    protected TransformTask taskTransform(Collection<? extends IPyroObject> selection) {
        // All inputs are read when the task is built, so the task reflects the controls as they
        // stand when this is called.
        return new RotateTask(getMediator(), selection, getNumCopies(),
                               getBasePoint(), getRotateAxis(), getRotateAngle());
    }

    /**
     * Adds no checks of its own and returns the superclass result.
     */
    public boolean validateData(boolean checking, boolean showAlert) {
        if (!super.validateData(checking, showAlert)) return false;
        return true;
    }

    private class CustomFocusTraversalPolicy extends
            ContainerOrderFocusTraversalPolicy {
        private static final long serialVersionUID = 8256955949344273427L;
        private final FocusTraversalPolicy oldPolicy;

        public CustomFocusTraversalPolicy(FocusTraversalPolicy old) {
            oldPolicy = old;
        }

        /**
         * Moves Y to Z, then to the center button, then to OK. Container order would put the
         * center button, which sits on the Y row, before Z.
         */
        public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
            if (aComponent.equals(d_by)) return d_bz;
            if (aComponent.equals(d_bz)) return d_centerButton;
            if (aComponent.equals(d_centerButton)) return d_okButton;
            return oldPolicy.getComponentAfter(focusCycleRoot, aComponent);
        }

        public Component getComponentBefore(Container focusCycleRoot,
                                            Component aComponent) {
            // Mirrors getComponentAfter, so Shift+Tab walks OK, center button, Z, Y.
            if (aComponent.equals(d_okButton)) return d_centerButton;
            if (aComponent.equals(d_centerButton)) return d_bz;
            if (aComponent.equals(d_bz)) return d_by;
            return oldPolicy.getComponentBefore(focusCycleRoot, aComponent);
        }

        /**
         * Only the first component is delegated to the wrapped policy; the other policy methods
         * come from ContainerOrderFocusTraversalPolicy.
         */
        public Component getFirstComponent(Container focusCycleRoot) {
            return oldPolicy.getFirstComponent(focusCycleRoot);
        }
    }
}
