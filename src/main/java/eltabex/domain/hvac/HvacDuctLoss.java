package eltabex.domain.hvac;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.bridge.IBridgeObj;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * The flow losses at an HVAC node between two of the ducts joined there:
 * the entries of the node's LOSS array for that pair of ducts. The loss of a
 * duct is that of the flow entering the node from it and leaving through the
 * other duct (FDS LOSS(i,j), i the duct the flow comes from, j the one it goes
 * to). Kept in the model's bridge list; it cannot be without its node and
 * ducts.
 */
public class HvacDuctLoss extends NamedPyroObject implements IBridgeObj, IDirectDependent
{

  private static final long serialVersionUID = 1L;

  private HvacNode d_node;
  private HvacDuct d_duct1;
  private HvacDuct d_duct2;
  private UnitDouble d_loss1;
  private UnitDouble d_loss2;

  /**
   * @param node the node the ducts are joined at
   * @param duct1 one duct
   * @param duct2 the other duct
   * @param loss1 the loss of the flow from duct1 into duct2
   * @param loss2 the loss of the flow from duct2 into duct1
   */
  public HvacDuctLoss (HvacNode node, HvacDuct duct1, HvacDuct duct2, UnitDouble loss1,
      UnitDouble loss2)
  {
    // The name joins the current names, e.g. node N1 with ducts D1 and D2 gives "N1: D1 - D2". It
    // is set once, here.
    super(node.getName() + ": " + duct1.getName() + " - " + duct2.getName());
    d_node = node;
    d_duct1 = duct1;
    d_duct2 = duct2;
    d_loss1 = loss1;
    d_loss2 = loss2;
  }

  public HvacNode getNode ()
  {
    return d_node;
  }

  /** Whether the losses are between the two ducts (in either order). */
  boolean isBetween (HvacDuct duct1, HvacDuct duct2)
  {
    // Ducts are compared by identity. Either order matches, so one object serves a pair whichever
    // way round it was made.
    return (duct1 == d_duct1 && duct2 == d_duct2) || (duct1 == d_duct2 && duct2 == d_duct1);
  }

  /**
   * The loss of the flow entering the node from the duct and leaving through
   * the other one, or null when the duct is neither of this loss's ducts.
   */
  public UnitDouble getLoss (HvacDuct duct)
  {
    // When both ducts are the same object, the loss from duct1 is the one returned.
    if (duct == d_duct1)
      return d_loss1;
    if (duct == d_duct2)
      return d_loss2;
    return null;
  }

  // ============================= IDirectDependent ==============================

  public void takeDepSnapshot (DepList list)
  {
    // The links are strong because the loss cannot be without its node or either of its ducts.
    list.add(DLink.STRONG, d_node);
    list.add(DLink.STRONG, d_duct1);
    list.add(DLink.STRONG, d_duct2);
  }

  /** A node or duct may only be replaced by another node or duct. */
  public <T extends IPyroObject> void removeInvalidReplacements (T dep, Set<T> candidates)
  {
    // Only an exact class match is kept. Null is removed, so a node or duct can be swapped but
    // never dropped.
    candidates.removeIf(c -> c == null || c.getClass() != dep.getClass());
  }

  public Task taskReplaceDep (final IPyroObject dep, IPyroObject replacement)
  {
    // The node is checked first. A duct that is both duct1 and duct2 has only duct1 replaced by
    // one call.
    if (dep == d_node)
    {
      return new AReplaceRefTask<HvacNode>(d_node, replacement)
      {
        protected void set (HvacNode val)
        {
          d_node = val;
          changedEvt();
        }
      };
    }
    if (dep == d_duct1)
    {
      return new AReplaceRefTask<HvacDuct>(d_duct1, replacement)
      {
        protected void set (HvacDuct val)
        {
          d_duct1 = val;
          changedEvt();
        }
      };
    }
    if (dep == d_duct2)
    {
      return new AReplaceRefTask<HvacDuct>(d_duct2, replacement)
      {
        protected void set (HvacDuct val)
        {
          d_duct2 = val;
          changedEvt();
        }
      };
    }
    // The object is none of this loss's references, so there is nothing to replace.
    return EmptyTask.INSTANCE;
  }

  public Task taskUpdateDep (IPyroObject dep, Collection<Object> events)
  {
    // No value is taken from the dependencies, so their changes need no update here.
    return EmptyTask.INSTANCE;
  }
}
