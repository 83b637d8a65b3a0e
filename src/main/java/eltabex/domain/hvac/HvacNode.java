package eltabex.domain.hvac;

/**
 * An HVAC node (FDS HVAC record with TYPE_ID='NODE'): a point where ducts
 * meet, or where the HVAC system opens to the model (at a vent, or to the
 * ambient). Its XYZ property is its location (a UnitPoint3D).
 */
public class HvacNode extends HvacComponent
{

  private static final long serialVersionUID = 1L;

  public HvacNode (String name)
  {
    super(name);
    setProp("TYPE_ID", "NODE");
  }
}
