package eltabex.domain.hvac;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

/**
 * An HVAC component that the model keeps in its HVAC list (fans, filters,
 * aircoils, leaks), as opposed to the nodes and ducts that are placed in the
 * model's geometry.
 */
public interface IHvacObject extends INamed, IPyroObject
{
  /** The value of the property (see {@link HvacComponent}), or null when it has none. */
  Object getProp (String name);

  /**
   * Takes the names getProp reads. The value must have the type its readers cast to, e.g. a List
   * for LOSS.
   */
  void setProp (String name, Object value);

  /** A description the user keeps with the component. */
  String getDesc ();

  void setDesc (String desc);

  /** Whether the component is written to the FDS file even when nothing uses it. */
  boolean isForceWrite ();
}
