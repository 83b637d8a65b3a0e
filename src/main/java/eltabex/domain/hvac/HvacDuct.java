package eltabex.domain.hvac;

import java.util.Arrays;

/**
 * An HVAC duct (FDS HVAC record with TYPE_ID='DUCT'): it joins two nodes. Its
 * NODE_ID property is the list of its two {@link HvacNode}s, first the one
 * the flow leaves; an end not yet joined is null.
 */
public class HvacDuct extends HvacComponent
{

  private static final long serialVersionUID = 1L;

  public HvacDuct (String name)
  {
    super(name);
    setProp("TYPE_ID", "DUCT");
    setProp("NODE_ID", Arrays.asList(new HvacNode[] { null, null }));
  }
}
