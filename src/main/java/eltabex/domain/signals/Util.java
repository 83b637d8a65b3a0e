/*
 * Static helpers for the signal graph: finding an output pin by name, checking that two units can
 * be converted, collecting sinks' input pins, and detecting cycles. Both public cycle checks
 * delegate to one depth-first walk upstream through connected sources, which keeps a visited set
 * so shared upstream nodes are expanded once.
 */
package eltabex.domain.signals;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jscience.physics.units.Unit;

public class Util {

  /**
   * @note Gets the *first* matching pin from source, if one is found.
   *
   */
  public static IOutPin getPin(ISignalSource source, String pinName) {
    // Returns the first match in iteration order, or null when no pin has that name.
    for (IOutPin outPin : source.getOutputPins()) {
      if (outPin.getName().equals(pinName)) {
        return outPin;
      }
    }
    return null;
  }

  public static boolean areCompatible(Unit<?> u1, Unit<?> u2) {
    if (!u1.isCompatible(u2)) {
      return false;
    }
    // A converter lookup that throws is treated as incompatible instead of being propagated.
    try {
      return u1.getConverterTo(u2) != null;
    } catch (Exception e) {
    }
    return false;
  }

  public static Collection<IInPin> getInputPins(Iterator<? extends ISignalSink> iter) {
    Collection<IInPin> pins = new ArrayList<IInPin>();
    while (iter.hasNext()) {
      pins.add(iter.next().getInputPin());
    }
    return pins;
  }

  public static boolean isCycle(ISignalSink source) {
    return containsCycleImpl(source);
  }

  public static boolean containsCycle(ISignalSink source, ISignalSink sink) {
    // The arguments are swapped, so the walk starts at sink and returns true if source is found
    // upstream of it or the walk returns to sink.
    return containsCycleImpl(sink, source);
  }

  /**
   * Walks upstream from source; reaching any of sinks or source itself again counts as a cycle.
   */
  private static boolean containsCycleImpl(ISignalSink source, ISignalSink... sinks) {
    Deque<ISignalSink> work = new ArrayDeque<ISignalSink>();
    Set<ISignalSink> targets = new HashSet<ISignalSink>(Arrays.asList(sinks));
    Set<ISignalSink> visited = new HashSet<ISignalSink>();
    work.push(source);
    while (!work.isEmpty()) {
      ISignalSink sink = work.pop();
      if (targets.contains(sink)) {
        return true;
      }
      if (!visited.add(sink)) {
        continue;
      }
      for (ISignalSource inSource : sink.getInputPin().getConnectedSources()) {
        // Reaching the start node again by reference means a loop through it. Only sources that
        // are also sinks are walked further, because only sinks have an input pin to follow.
        if (inSource == source) {
          return true;
        }
        if (inSource instanceof ISignalSink) {
          work.push((ISignalSink) inSource);
        }
      }
    }
    return false;
  }
}
