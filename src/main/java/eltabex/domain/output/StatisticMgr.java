/*
 * A Composite of IMeasurementStat statistics outputs, created with the localized title
 * "Statistics".
 */
package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's statistics outputs, in groups.
 */
public class StatisticMgr extends Composite<IMeasurementStat>
{
  private static final long serialVersionUID = 1L;

  public StatisticMgr ()
  {
    // The title passes through Intl.intl, as Quantity's user-shown texts do.
    super(Intl.intl("Statistics"), IMeasurementStat.class);
  }
}
