/*
 * A Composite of ProfRec solid profile outputs (FDS PROF), created with a localized title.
 */
package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's solid profile outputs.
 */
public class ProfList extends Composite<ProfRec>
{
  private static final long serialVersionUID = 1L;

  public ProfList ()
  {
    // The element class ProfRec is passed along with the title.
    super(Intl.intl("Solid Profiles"), ProfRec.class);
  }
}
