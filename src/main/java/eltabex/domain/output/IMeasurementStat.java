/*
 * Defines a measurement statistic: a quantity, a set of integer statistic codes and a measurement
 * geometry, plus naming, geometry source and custom FDS property access.
 */
package eltabex.domain.output;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.quantity.IQuantity;

import thunderheadeng.geometry.objs.IGeom;

public interface IMeasurementStat
  extends INamed, IPyroGeomSrc, ICustomFDSPropsContainer
{
  final long serialVersionUID = 7173967221677950372L;

  IQuantity getQuantity ();
  Set<Integer> getStats ();
  
  void setStats (Collection<Integer> stats);
  
  IGeom getMsrGeom();

  default void getCustomFDSTypes(Collection<String> types)
  {
    // Adds to the caller's collection without clearing it, reporting DEVC as the only type.
    types.add("DEVC");
  }
}
