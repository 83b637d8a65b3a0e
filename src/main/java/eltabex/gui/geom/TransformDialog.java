/*
 * Base dialog for transforming selected objects. It offers move/copy mode, a copy count, an
 * optional preview and a button that sets the base to the objects' center. Subclasses build their
 * own fields, call init at the end of construction, and supply taskTransform, setBase and
 * getTaskDesc. Preview and OK both run the task through the mediator's task manager. A preview is
 * undone before the next one runs, and closing with any result other than 1 undoes it.
 * d_transformDirty tracks whether a new run is needed, and d_transformed tracks whether an applied
 * run must be undone.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.TransformTask;
import eltabex.util.GeomUtil;

import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IntVR;

public class TransformDialog extends guiDialog
{
    private static final long serialVersionUID = 1063878245649086790L;

    private final PyroMod d_mediator;
    private final Collection<? extends IPyroObject> d_objs;
    /**
     * Computed once from the flattened geometric sources of the selection when the dialog is
     * built.
     */
    private final UnitPoint3D d_objCenter;

    private final JButton d_useCenterForBase;

    private final guiRadioButton d_copyButton;
    private final guiRadioButton d_moveButton;

    private final ValueField<Integer> d_numCopiesField;

    private final guiPanel d_modePanel;
    private final JButton d_previewButton;
    private final Observer d_changedObserver;

    private final boolean d_previewEnabled;
    /**
     * Starts true so the first preview or OK always runs the task. It is cleared after a run and
     * set again on any pane change or undo.
     */
    private boolean d_transformDirty = true;
    /**
     * True while a task run by this dialog is applied. cancelTransform checks it so undo is called
     * only after a run.
     */
    private boolean d_transformed = false;
    /**
     * Integer.MAX_VALUE when multiple copies are allowed, otherwise 1, which also leaves the
     * copy-count field out of the panel.
     */
    private final int d_maxNumCopies;

    public TransformDialog(String title, PyroMod mediator, Collection<? extends IPyroObject> objs,
            boolean allowMultipleCopies, boolean previewEnabled)
    {
        super(Application.getApp().getActiveFrame(), title, 9);
        d_mediator = mediator;
        d_previewEnabled = previewEnabled;
        d_objs = objs;
        d_maxNumCopies = allowMultipleCopies ? Integer.MAX_VALUE : 1;
        d_objCenter = GeomUtil.getCenter(Hierarchy.flatten(d_objs, IPyroGeomSrc.class));

        d_useCenterForBase = new JButton(Intl.intl("Use Center"));
        d_useCenterForBase.setToolTipText("Use the center of the selected objects as the base.");
        d_useCenterForBase.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                setBase(d_objCenter);
            }
        });

        d_copyButton = new guiRadioButton(Intl.intl("Copy"));
        d_moveButton = new guiRadioButton(Intl.intl("Move"));
        ButtonGroup group = new ButtonGroup();
        group.add(d_copyButton);
        group.add(d_moveButton);

        // Copy count defaults to 1, and its range starts at 1.
        d_numCopiesField = ValueFields.intFld(1, IntVR.above(1, true));
        final guiLabel numCopiesLbl = new guiLabel(Intl.intl("Number of Copies") + ":");

        LinkStatus.link(d_copyButton, new Component[]{d_numCopiesField, numCopiesLbl});

        d_modePanel = new guiPanel(new GridBagLayout());

        TitleSeparator modeTS = new TitleSeparator(Intl.intl("Mode"));
        int y = 0;
        GridBagUtil.add(d_modePanel, modeTS, 0, y, 0, 1, 0, 0, 0, 0, 2, 1.0, 0.0, 17);
        y += 1;
        GridBagUtil.add(d_modePanel, d_moveButton, 0, y, 1, 1, 0, 12, 6, 0, 0, 0.0, 0.0, 17);
        y += 1;
        GridBagUtil.add(d_modePanel, d_copyButton, 0, y, 1, 1, 0, 12, 0, 6, 0, 0.0, 0.0, 17);

        // With a limit of one copy, the count field is never added, and getNumCopies returns 1 in
        // copy mode without reading it.
        if (d_maxNumCopies > 1)
        {
            GridBagUtil.add(d_modePanel, numCopiesLbl, 1, y, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
            GridBagUtil.add(d_modePanel, d_numCopiesField, 2, y, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, 17);
        }

        d_moveButton.setSelected(true);

        if (d_previewEnabled)
        {
            d_previewButton = new JButton(new AbstractAction(Intl.intl("Preview"))
            {
                private static final long serialVersionUID = -8495383746911170601L;

                @Override
                public void actionPerformed(ActionEvent event)
                {
                    // Validates with errors shown before applying, so a transform rejected by the
                    // objects' DOF is not executed.
                    if (validateData(true, true))
                        transform();
                }
            });
            addButton(d_previewButton);
            // Any change reported by the dialog pane marks the transform dirty and re-enables
            // Preview.
            d_changedObserver = new Observer()
            {
                @Override
                public void update(Observable obs, Object obj)
                {
                    transformChanged();
                }
            };
            getDialogPane().addObserver(d_changedObserver);
        }
        else
        {
            d_previewButton = null;
            d_changedObserver = null;
        }
    }

    /**
     * Set the base point in the dialog when {@link #init()} is called or
     * the center button is used.
     */
    protected void setBase(UnitPoint3D p)
    {
    }

    /**
     * Determine if the dialog parameters make the transformation an identity.
     * @return <code>true</code> if the transformation is equal to identity.
     */
    protected boolean isIdentityTransform()
    {
        return false;
    }

    /**
     * Return a task that performs the transformation for the input objects.
     * This will be called to perform the transformation preview and the final
     * transformation upon OK.
     * @return A transform task that can be executed by the task manager.
     */
    protected TransformTask taskTransform(Collection<? extends IPyroObject> objs)
    {
        return null;
    }

    /**
     * Subclasses call this last in their constructors, because setBase writes into their own
     * fields.
     */
    protected void init()
    {
        // Use center point of object group as default base.
        setBase(d_objCenter);
        // Enables Preview for the first time. transform disables it again after each run.
        if (d_previewEnabled)
            updatePreviewableStatus(true);
    }

    protected IDOF getDOF()
    {
        return GeomUtil.getDOF(Hierarchy.flatten(d_objs, IPyroGeomSrc.class));
    }

    protected String getTaskDesc()
    {
        return Intl.intl("Transform Objects");
    }

    /**
     * Returns 0 in move mode, 1 in copy mode when only one copy is allowed, and otherwise the
     * field value. For example, copy mode with the field at 3 gives 3.
     */
    public int getNumCopies()
    {
        if (!d_copyButton.isSelected())
            return 0;
        if (d_maxNumCopies == 1)
            return 1;
        return d_numCopiesField.getValue();
    }

    protected guiPanel getModePanel()
    {
        return d_modePanel;
    }

    protected PyroMod getMediator()
    {
        return d_mediator;
    }

    protected JButton getCenterForBaseButton()
    {
        return d_useCenterForBase;
    }

    private void updatePreviewableStatus(boolean makePreviewable)
    {
        if (!d_previewEnabled)
            return;
        d_previewButton.setEnabled(makePreviewable);
    }

    private void transformChanged()
    {
        if (!d_previewEnabled)
            return;
        d_transformDirty = true;
        updatePreviewableStatus(true);
    }

    @Override
    public boolean validateData(boolean showError, boolean isPreview)
    {
        // The observer is detached during base validation, so pane changes made there do not mark
        // the transform dirty or re-enable Preview.
        getDialogPane().removeObserver(d_changedObserver);
        final boolean isValid = super.validateData(showError, isPreview);
        getDialogPane().addObserver(d_changedObserver);

        if (!isValid)
            return false;

        final TransformTask task = taskTransform(d_objs);
        // Move mode still checks one iteration. Copy mode checks each copy, numbered from 1, so 3
        // copies test iterations 1, 2 and 3.
        final int numCopies = Math.max(1, getNumCopies());
        for (int i = 0; i < numCopies; ++i)
        {
            final ITransform xform = task.getXFormForIteration(i + 1);
            final IDOF type = getDOF();
            if (!xform.getInfo().isAccepted(type))
            {
                if (showError)
                {
                    // A LinkedHashSet drops repeated rule descriptions and keeps their order in
                    // the message.
                    final Set<String> msgs = new LinkedHashSet<String>();
                    type.describeRules(msgs);
                    String errorMsg = Intl.intl("The transformation must obey the following rules:");
                    for (final String msg : msgs)
                        errorMsg += "\n    " + msg;
                    showInvalidEntryMessage(this, errorMsg);
                }
                return false;
            }
        }
        return true;
    }

    private void transform()
    {
        // When the applied preview is still current, OK keeps it instead of running the task
        // again.
        if (!d_transformDirty)
            return;
        // The previous preview is undone first, so previews do not stack on each other.
        cancelTransform();
        final TransformTask task = taskTransform(d_objs);
        // A null task, as the default taskTransform returns, leaves both flags unchanged.
        if (task == null)
            return;
        getMediator().getTaskManager().exec(task, getTaskDesc());
        d_transformDirty = false;
        d_transformed = true;

        // The preview button stays disabled until the parameters change.
        updatePreviewableStatus(false);
    }

    private void cancelTransform()
    {
        if (!d_transformed)
            return;
        // Undoing through the task manager reverts the run that transform applied.
        getMediator().getTaskManager().undo();
        d_transformed = false;
        d_transformDirty = true;
    }

    protected JButton getPreviewButton()
    {
        return d_previewButton;
    }

    @Override
    public int doModal()
    {
        // Result 1 applies the transform and reuses an unchanged preview. Any other result undoes
        // an applied preview.
        final int result = super.doModal();
        if (result == 1)
            transform();
        else
            cancelTransform();
        return result;
    }
}
