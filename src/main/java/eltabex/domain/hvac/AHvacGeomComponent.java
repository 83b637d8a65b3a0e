package eltabex.domain.hvac;

/**
 * Base of the HVAC components that have a place in the model (ducts and
 * nodes): they are kept among the model's objects and refer to the HVAC
 * system's fans, filters and aircoils by their properties.
 */
public abstract class AHvacGeomComponent extends HvacComponent implements IHvacGeomComp
{
  private static final long serialVersionUID = 1L;

  /**
   * Adds no properties; a subclass such as HvacDuct sets its TYPE_ID and defaults.
   */
  public AHvacGeomComponent (String name)
  {
    super(name);
  }
}
