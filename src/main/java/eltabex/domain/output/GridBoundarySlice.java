/*
 * Describes an output slice of a quantity on one face of a grid, keeping that grid and face fixed
 * after construction.
 */
package eltabex.domain.output;

import eltabex.domain.Grid;
import eltabex.domain.quantity.IQuantity;

public class GridBoundarySlice extends Slice
{
  static final long serialVersionUID = 1L;
  
  private final Grid d_grid;
  /**
   * The face index is stored as given, with no range check.
   */
  private final int d_gridFace;
  
  //============================= Constructor =====================================
  
  public GridBoundarySlice (Grid grid, int face, IQuantity quant,
    boolean live, boolean visible)
  {
    // The third superclass argument is always false here, and visibility is applied afterwards.
    super(quant, live, false);
    setVisible(visible);
    
    d_grid = grid;
    d_gridFace = face;
  }
  
  public Grid getGrid ()
  {
    return d_grid;
  }
  
  public int getGridFace ()
  {
    return d_gridFace;
  }
}
