package eltabex.domain.hvac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;

/**
 * An HVAC filter (FDS HVAC record with TYPE_ID='FILTER'), placed at the
 * nodes that use it (their FILTER_ID). It removes the species of its SPEC_ID
 * property (a list of {@link ExSpec}s) from the flow, each with the
 * efficiency at the same place of the EFFICIENCY list, and gathers them as
 * its LOADING (kg, one entry per species). Its flow loss grows with the
 * loading, as the property opt_loss_ramp says: linearly (CLEAN_LOSS plus LOSS
 * times the sum of each loading times its LOADING_MULTIPLIER), or as a ramp
 * of the loss over the loading (RAMP_ID).
 */
public class HvacFilter extends HvacComponent implements IHvacObject
{

  private static final long serialVersionUID = 1L;

  /** How the loss grows with the loading: the opt_loss_ramp property. */
  public enum LossModel
  {
    /** CLEAN_LOSS plus LOSS times the weighted loading. */
    LINEAR,
    /** A ramp of the loss over the loading (RAMP_ID). */
    CUSTOM
  }

  /**
   * The kinds of loss of the custom loss model: a ramp of the flow loss (F,
   * unit type 28) over the loading (T, a mass).
   */
  public static final VariantProfile FUNC_PROF = new VariantProfile(
      new DefRampProfile(Intl.intl("Custom"), 28, DefRampProfile.Input.MASS));

  /** The property holding the ramp of the custom loss model (a Variant). */
  private static final String PROP_CUSTOM_LOSS = "var_RAMP_ID";

  public HvacFilter (String name)
  {
    super(name);
    setProp("TYPE_ID", "FILTER");
    // All per-species lists start empty, so there is no species and no loading.
    setProp("opt_loss_ramp", LossModel.LINEAR);
    setProp("CLEAN_LOSS", new UnitDouble(0.0, Unit.ONE));
    setProp("LOSS", Arrays.asList(new UnitDouble[] { new UnitDouble(0.0, Unit.ONE) }));
    setProp("SPEC_ID", new ArrayList<ExSpec>());
    setProp("EFFICIENCY", new ArrayList<UnitDouble>());
    setProp("LOADING", new ArrayList<UnitDouble>());
    setProp("LOADING_MULTIPLIER", new ArrayList<UnitDouble>());
    setProp(PROP_CUSTOM_LOSS, Variant.DEFAULT);
  }

  /**
   * The loss of the custom loss model: a ramp of the loss over the loading
   * (RAMP_ID).
   */
  public Variant getCustomLoss ()
  {
    return (Variant) getProp(PROP_CUSTOM_LOSS);
  }

  public void setCustomLoss (Variant loss)
  {
    setProp(PROP_CUSTOM_LOSS, loss);
  }

  /** The lists that have an entry for each species of SPEC_ID, at its place. */
  private static final String[] PER_SPEC_PROPS = { "SPEC_ID", "EFFICIENCY", "LOADING",
      "LOADING_MULTIPLIER" };

  /**
   * A species that goes is taken out of SPEC_ID together with its entries of
   * the other per-species lists.
   */
  @Override
  public Task taskReplaceDep (final IPyroObject dep, final IPyroObject replacement)
  {
    // Only a species going away with no replacement is handled here. A species swapped for another
    // keeps its place, so the lists stay aligned.
    if (replacement != null || !(dep instanceof ExSpec))
      return super.taskReplaceDep(dep, replacement);
    return new AUndoableTask()
    {
      private final Map<String, Object> d_old = new LinkedHashMap<String, Object>();

      public void run ()
      {
        // SPEC_ID is read once, before the loop rewrites it, so every list is cut at the original
        // positions. Example: SPEC_ID [A, B, C] without B turns EFFICIENCY [0.9, 0.5, 0.7] into
        // [0.9, 0.7].
        List<?> specs = (List<?>) getProp("SPEC_ID");
        // A rerun after undo records the values current at that time.
        d_old.clear();
        // The four changes are made between pause and resume.
        pauseUpdates();
        for (String name : PER_SPEC_PROPS)
        {
          Object value = getProp(name);
          // Every value is kept for undo, even one that is not a list.
          d_old.put(name, value);
          if (!(value instanceof List))
            continue;
          List<Object> kept = new ArrayList<Object>();
          List<?> list = (List<?>) value;
          // Entries past the end of SPEC_ID are kept. Every place holding the species is dropped,
          // even when it appears more than once.
          for (int i = 0; i < list.size(); i++)
            if (i >= specs.size() || specs.get(i) != dep)
              kept.add(list.get(i));
          setProp(name, kept);
        }
        resumeUpdates();
      }

      public void undo ()
      {
        pauseUpdates();
        // Values are put back in the order they were taken.
        for (Map.Entry<String, Object> e : d_old.entrySet())
          setProp(e.getKey(), e.getValue());
        resumeUpdates();
      }
    };
  }
}
