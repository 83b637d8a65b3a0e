package eltabex.domain.hvac;

import java.util.function.Predicate;

/**
 * Helpers for finding the parts of an HVAC system that belong together.
 */
public final class HvacUtil
{

  private HvacUtil ()
  {
  }

  /** Accepts the ducts that have the node at one of their ends. */
  public static Predicate<HvacDuct> getConnectedDuctsFilter (final HvacNode node)
  {
    // Ends are compared by identity. A duct with the node at both ends is still accepted once.
    return duct -> {
      for (HvacNode n : duct.getNodes())
        if (n == node)
          return true;
      return false;
    };
  }

  /**
   * Accepts the losses at the node between the two ducts (in either order);
   * a duct has no loss with itself.
   */
  public static Predicate<HvacDuctLoss> getDuctLossFilter (final HvacNode node,
      final HvacDuct duct1, final HvacDuct duct2)
  {
    // The same duct twice never matches, even if a loss was made with it.
    return loss -> duct1 != duct2 && loss.getNode() == node && loss.isBetween(duct1, duct2);
  }
}
