/*
 * A Composite of Isosurface outputs, created with the localized title "Isosurfaces".
 */
package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's isosurface outputs.
 */
public class IsosurfaceMgr extends Composite<Isosurface>
{
  private static final long serialVersionUID = 1L;

  public IsosurfaceMgr ()
  {
    // The title passes through Intl.intl, as Quantity's user-shown texts do.
    super(Intl.intl("Isosurfaces"), Isosurface.class);
  }
}
