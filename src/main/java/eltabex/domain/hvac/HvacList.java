package eltabex.domain.hvac;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's HVAC components that are not placed in its geometry: fans,
 * filters, aircoils and leaks, in groups.
 */
public class HvacList extends Composite<IHvacObject>
{

  private static final long serialVersionUID = 1L;

  public HvacList ()
  {
    // Members must be IHvacObjects. The list is titled "HVAC".
    super(Intl.intl("HVAC"), IHvacObject.class);
  }
}
