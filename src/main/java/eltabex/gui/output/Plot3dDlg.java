/*
 * Edits the Plot3D output settings: a checkbox turns output on or off, a time field holds the
 * output interval, and the inherited quantity table holds the selected quantities. A null stored
 * interval means output is off. That convention is shared by loading from the file output, by the
 * direct save and by the undoable save task. Two action buttons, passed to the superclass
 * constructor, replace the selection with the FDS defaults or with the Pathfinder species
 * quantities. The Pathfinder action can ask the user to add missing species first.
 */
package eltabex.gui.output;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList.Predefined;
import eltabex.domain.SimParams;
import eltabex.domain.output.AMeasurementSet;
import eltabex.domain.output.Plot3d;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.tasks.AddTask;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.TypedProp;

public class Plot3dDlg extends QuantitySetDlg
{
  private static final long serialVersionUID = -5531515506280662998L;

  private final guiCheckBox d_enable = new guiCheckBox(Intl.intl("Enable Plot 3D Output"));
  private final guiLabel d_intervalLbl = new guiLabel(Intl.intl("Output Interval:"));
  /**
   * The range only accepts times strictly above zero, so a zero or negative interval is rejected
   * by the field.
   */
  private final ValueField<UnitDouble> d_intervalFd = ValueFields.udFld(UnitSystem.getSource(2), PLOT3d_INTERVAL_RANGE);

  public static final UnitDoubleVR PLOT3d_INTERVAL_RANGE = UnitDoubleVR.above(0, SIUS.getInstance().getTimeUnit(), false);

  public Plot3dDlg(JFrame parent, String title, AMeasurementSet measurements, int altQuansPropIndex, TypedProp<Integer> stdQuansProp, TypedProp<Integer> altQuansProp)
  {
    super(parent, title, measurements, altQuansPropIndex, stdQuansProp, altQuansProp, new FDSDefaultAction(Intl.intl("FDS Default")), new PFQuantitiesAction(Intl.intl("Pathfinder Quantities")));

    guiPanel dlgPanel = this.getDialogPane();
    dlgPanel.setLayout(new GridBagLayout());

    // These components follow the checkbox's state through LinkStatus. The velocity-sign label and
    // combo are not linked here, so setComponentStatus handles them by hand.
    LinkStatus.link(d_enable, this.getQuantitiesTable());

    LinkStatus.link(d_enable, this.getNumberQuansChosen());

    LinkStatus.link(d_enable, d_intervalLbl);
    LinkStatus.link(d_enable, d_intervalFd);
    LinkStatus.link(d_enable, this.getResetButton());

    int row = 0;
    // The checkbox spans two columns of row 0, and the reset button takes the third column of that
    // row.
    GridBagUtil.add(dlgPanel, d_enable, 0, row, 2, 1, 0, 12, 6, 0, 0, 0.0, 0.0, 17);
    GridBagUtil.add(dlgPanel, this.getResetButton(), 2, row++, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0, 13);
    // The quantity list gets all extra space (weights 1.0, 1.0), so it grows when the dialog is
    // resized.
    GridBagUtil.add(dlgPanel, this.getspEnabledQuantities(), 0, row++, 3, 1, 0, 12, 6, 12, 1, 1.0, 1.0, 17);
    GridBagUtil.add(dlgPanel, d_intervalLbl, 0, row, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0, 17);
    GridBagUtil.add(dlgPanel, d_intervalFd, 1, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
    GridBagUtil.add(dlgPanel, this.getNumberQuansChosen(), 2, row++, 1, 1, 0, 12, 6, 12, 0, 1.0, 0.0, 13);

    // Velocity sign option is only shown when velocity is among the quantities
    if (this.containsQauntity(Quantity.VELOCITY.create()))
    {
      // These controls are added only when velocity is available, and row is advanced only in that
      // case.
      GridBagUtil.add(dlgPanel, getVelSignLbl(), 0, row, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0, 17);
      GridBagUtil.add(dlgPanel, this.getVelSignCB(), 1, row++, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
    }

    // The interval field is given the combo's preferred width so the two column-1 fields line up.
    // The combo is used for sizing even when it is not added to the panel.
    d_intervalFd.setPreferredSize(new Dimension(this.getVelSignCB().getPreferredSize().width, d_intervalFd.getPreferredSize().height));
    // Settings are loaded before the listener is attached, so setSelected here does not fire it.
    // loadPlot3dSettings therefore calls setComponentStatus itself.
    loadPlot3dSettings();

    d_enable.addItemListener(new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent ev)
      {
        // The ItemEvent state is passed through, and setComponentStatus reacts only to SELECTED or
        // DESELECTED.
        setComponentStatus(ev.getStateChange());
      }
    });
  }

  /**
   * Sets the velocity-sign controls from the checkbox state. Turning off disables both, while
   * turning on defers to updateVelSign instead of simply enabling them.
   */
  private void setComponentStatus(int switchState)
  {
    if (switchState == ItemEvent.SELECTED)
    {
      updateVelSign();
    }
    else if (switchState == ItemEvent.DESELECTED)
    {
      this.getVelSignLbl().setEnabled(false);
      this.getVelSignCB().setEnabled(false);
    }
  }

  private void loadPlot3dSettings()
  {
    SimParams.FileOutput fo = this.getFileOutput();
    if (fo.getDtPlot3dFile() != null)
    {
      d_intervalFd.setValue(fo.getDtPlot3dFile());
    }
    else
    {
      // With no stored interval the field still shows 10.0 in the application's time unit, so
      // enabling later starts from that value.
      d_intervalFd.setValue(new UnitDouble(10.0, EltaBex.getApp().getUnitSystem().getTimeUnit()));
    }

    // The checkbox is on exactly when an interval is stored.
    boolean isEnabled = (fo.getDtPlot3dFile() != null);
    d_enable.setSelected(isEnabled);
    if (isEnabled)
    {
      setComponentStatus(ItemEvent.SELECTED);
    }
    else
    {
      setComponentStatus(ItemEvent.DESELECTED);
    }
  }

  /**
   * Writes straight into the file output with no undo task, storing null when the checkbox is off.
   */
  private void savePlot3dSettings()
  {
    if (d_enable.isSelected())
    {
      this.getFileOutput().setDtPlot3dFile(d_intervalFd.getValue());
    }
    else
    {
      this.getFileOutput().setDtPlot3dFile(null);
    }
  }

  /**
   * Builds an undoable save: the superclass quantity save first, then a reference swap of the
   * interval from its current value to the field value, or to null when disabled.
   */
  public Task taskSaveValues()
  {
    final PyroMod mod = this.getPyroMod();
    CompositeTask task = new CompositeTask(this.getPyroMod());
    task.addTask(super.getSaveTask());

    final UnitDouble val;
    if (d_enable.isSelected())
    {
      val = d_intervalFd.getValue();
    }
    else
    {
      val = null;
    }

    task.addTask(new AReplaceRefTask<UnitDouble>(this.getFileOutput().getDtPlot3dFile(), val)
    {
      @Override
      protected void set(UnitDouble val)
      {
        // On execution the value is written through the model's current sim params, not the
        // FileOutput the dialog was opened with.
        mod.getSimParams().getFileOutput().setDtPlot3dFile(val);
      }
    });

    return task;
  }

  /**
   * Finds the quantity mapped to a species by linear scan on ExSpec.equals. No match trips the
   * assertion and returns null, which the callers would then dereference.
   */
  private static Quantity getQuantityForSpecies(Map<Predefined, Quantity> quantByPredefined, ExSpec spec)
  {
    for (Entry<Predefined, Quantity> entry : quantByPredefined.entrySet())
    {
      if (entry.getKey().spec.equals(spec))
      {
        return entry.getValue();
      }
    }
    assert (false);
    return null;
  }

  /** Select Pathfinder default quantities of interest for this dialog.
  If a species with a default name exists but differs from the default, tell the user
  that they'll have to manually fix the selection of quantities for that species.*/
  private void setPFQuantitiesSelection()
  {
    // Map predefined to the quantity of interest for that species:
    Map<Predefined, Quantity> quantByPredefined = new HashMap<Predefined, Quantity>();
    // Carbon dioxide, carbon monoxide and oxygen map to volume fraction, and soot maps to
    // visibility.
    quantByPredefined.put(Predefined.CARBON_DIOXIDE, Quantity.SPEC_VOLUME_FRACTION);
    quantByPredefined.put(Predefined.CARBON_MONOXIDE, Quantity.SPEC_VOLUME_FRACTION);
    quantByPredefined.put(Predefined.SOOT, Quantity.SPEC_VISIBILITY);
    quantByPredefined.put(Predefined.OXYGEN, Quantity.SPEC_VOLUME_FRACTION);

    // Select species that already exists:
    List<ExSpec> specs = new ArrayList<ExSpec>();
    List<ExSpec> missingSpecs = new ArrayList<ExSpec>();
    List<ExSpec> badSpecs = new ArrayList<ExSpec>();
    // Each predefined species falls into one of three lists. A species with the same name that
    // equals the default goes to specs, one that differs goes to badSpecs, and one that is absent
    // goes to missingSpecs. HashMap order is unspecified, so message ordering may vary.
    for (Predefined predefined : quantByPredefined.keySet())
    {
      ExSpec currentSpec = getPyroMod().getExSpecList().find(predefined.spec.getName(), ExSpec.class, true);
      if ((currentSpec != null) && (predefined.spec.equals(currentSpec)))
      {
        specs.add(currentSpec);
      }
      else if (currentSpec != null)
      {
        // Existing species with the default name differs from the default definition
        badSpecs.add(predefined.spec);
      }
      else
      {
        missingSpecs.add(predefined.spec);
      }
    }

    if (!badSpecs.isEmpty())
    {
      List<String> badSpecNames = new ArrayList<String>();
      for (ExSpec spec : badSpecs)
      {
        Quantity quan = getQuantityForSpecies(quantByPredefined, spec);
        // Each entry reads like "[name] quantity", one per line in the message.
        badSpecNames.add(String.format("[%s] %s", spec.getName(), quan.name));
      }
      JOptionPane.showMessageDialog(this,
          String.format(Intl.intl("Non-default Pathfinder species must be selected manually:%n%s%n"), String.join("\n", badSpecNames)));
    }

    Set<IQuantity> selectedQuans = new HashSet<IQuantity>();
    for (ExSpec spec : specs)
    {
      if (spec != null)
      {
        selectedQuans.add(getQuantityForSpecies(quantByPredefined, spec).create(spec));
      }
    }

    // Add default species if non-existent:
    if (!missingSpecs.isEmpty())
    {
      List<String> specNames = new LinkedList<String>();
      for (ExSpec spec : missingSpecs)
      {
        specNames.add(spec.getName());
      }
      String specNamesStr = String.join("\n", specNames);
      // Yes adds the species and selects them too. No keeps the selection to existing species
      // only. Cancel leaves the current selection untouched.
      int select = JOptionPane.showConfirmDialog(this, String.format(
          (missingSpecs.size() == 1) ? Intl.intl("The following Pathfinder species is missing:%n%s%nDo you want to add this species?") : Intl.intl("The following Pathfinder species are missing:%n%s%nDo you want to add these species?"),
          specNamesStr), String.format(Intl.intl("Add missing species")), JOptionPane.YES_NO_CANCEL_OPTION);
      if (select == JOptionPane.YES_OPTION)
      {
        List<ExSpec> defaultSpecs = new ArrayList<ExSpec>(missingSpecs.size());
        for (ExSpec spec : missingSpecs)
        {
          // Clones are added so the predefined templates themselves never become model objects.
          defaultSpecs.add((ExSpec) spec.clone());
        }

        // The add runs through the task manager, which makes it undoable under the given name.
        AddTask task = new AddTask(getPyroMod().getExSpecList(), defaultSpecs);
        getPyroMod().getTaskManager().exec(task, Intl.intl("New Extra Species"));
        // The table model is refreshed before selecting, so quantities for the new species exist
        // as rows.
        updateMeasurementTableModel();
        for (ExSpec spec : defaultSpecs)
        {
          selectedQuans.add(getQuantityForSpecies(quantByPredefined, spec).create(spec));
        }
      }
      else if (select == JOptionPane.CANCEL_OPTION)
      {
        return;
      }
    }

    // The selection is cleared here, after the dialogs, so cancelling keeps whatever was selected
    // before.
    this.clearSelection();

    this.selectQuantities(selectedQuans);
    this.updateUI();
    this.updateNumQuansSelected();
  }

  /** Select FDS default quantities of interest for this dialog. */
  private void setFDSDefaultSelection()
  {
    // The FDS defaults come from a freshly built Plot3d's quantity list. The caller clears the
    // selection first, because this method only adds.
    Plot3d def = new Plot3d();
    this.selectQuantities(def.getQuantities());
  }

  // *** FDS Default Action Inner Class ***

  private static class FDSDefaultAction extends guiAction
  {
    private static final long serialVersionUID = -4066927347979838926L;

    public FDSDefaultAction(String text)
    {
      super(text);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // The action does nothing unless that value holds a Plot3dDlg.
      if (this.getValue("QuantityDlg") instanceof Plot3dDlg)
      {
        Plot3dDlg pd = (Plot3dDlg) this.getValue("QuantityDlg");

        pd.clearSelection();
        pd.setFDSDefaultSelection();
      }
    }

  }

  // *** Pathfinder Quantities Action Inner Class ***

  private static class PFQuantitiesAction extends guiAction
  {
    private static final long serialVersionUID = 8281328019102077230L;

    public PFQuantitiesAction(String text)
    {
      super(text);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      if (this.getValue("QuantityDlg") instanceof Plot3dDlg)
      {
        ((Plot3dDlg) this.getValue("QuantityDlg")).setPFQuantitiesSelection();
      }
    }
  }
}
