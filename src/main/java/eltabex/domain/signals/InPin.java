package eltabex.domain.signals;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Task;

/**
 * The input pin of a signal sink: the output pins connected to it, in the
 * order they were connected. It takes on/off signals (the common case: what
 * activates an FDS object, a nozzle or a control), numbers (the input of a
 * math control), or both, and a number of connections (one for an object
 * driven by a single DEVC_ID or CTRL_ID, any for ANY/ALL controls).
 * <p>
 * The model objects that drive an input, directly or through the unnamed
 * controls (logical and math operations) in between, are dependencies of its
 * sink: see {@link #takeDepSnapshot}, {@link #isDrivenBy} and
 * {@link #taskReplaceSource}.
 */
public class InPin implements IInPin {
  private static final long serialVersionUID = 1L;

  /** The kinds of signal an input takes. */
  public enum Accepts {
    /** On/off states: any pin but a {@link IDoubleOutPin}. */
    LOGIC,
    /** Numbers: {@link IDoubleOutPin}s. */
    NUMBER,
    /** Both. */
    ANY;

    /** Whether an input of this kind takes the pin. */
    public boolean test(IOutPin pin) {
      switch (this) {
        case LOGIC:
          // Every pin that isn't a number pin counts as on/off, including LogicOutPin.
          return !(pin instanceof IDoubleOutPin);
        case NUMBER:
          return pin instanceof IDoubleOutPin;
        default:
          return true;
      }
    }
  }

  /** No limit on the number of connections. */
  public static final int UNLIMITED = Integer.MAX_VALUE;

  private final ISignalSink d_sink;
  private final Accepts d_accepts;
  private final int d_maxConnections;
  /**
   * Not final, because setConnections replaces the set. It keeps the connection order and holds
   * each pin once; AOutPin pins compare by identity.
   */
  private LinkedHashSet<IOutPin> d_connections = new LinkedHashSet<IOutPin>();

  /** An input that takes one on/off signal. */
  public InPin(ISignalSink sink) {
    this(sink, Accepts.LOGIC, 1);
  }

  /**
   * @param sink the sink whose input this is
   * @param accepts the kinds of signal it takes
   * @param maxConnections the most output pins it takes, or {@link #UNLIMITED}
   */
  public InPin(ISignalSink sink, Accepts accepts, int maxConnections) {
    d_sink = sink;
    d_accepts = accepts;
    d_maxConnections = maxConnections;
  }

  /**
   * An input of the same kind for another sink (a copy of this one's sink),
   * connected to the same pins.
   */
  public InPin copyFor(ISignalSink sink) {
    InPin copy = new InPin(sink, d_accepts, d_maxConnections);
    // The copy shares the same output pins but has a set of its own.
    copy.d_connections.addAll(d_connections);
    return copy;
  }

  @Override
  public ISignalSink getAttachedSink() {
    return d_sink;
  }

  @Override
  public Set<IOutPin> getConnections() {
    // A snapshot: later changes don't show through it, and callers can't change the connections
    // through it.
    return Collections.unmodifiableSet(new LinkedHashSet<IOutPin>(d_connections));
  }

  @Override
  public Collection<ISignalSource> getConnectedSources() {
    List<ISignalSource> ret = new ArrayList<ISignalSource>();
    Set<ISignalSource> seen = new IdentityHashSet<ISignalSource>();
    // A source with several connected pins is listed once, and pins with no source are left out.
    for (IOutPin pin : d_connections)
      if (pin.getAttachedSource() != null && seen.add(pin.getAttachedSource()))
        ret.add(pin.getAttachedSource());
    return ret;
  }

  @Override
  public boolean canConnect(IOutPin pin) {
    // With UNLIMITED the size check can never fail.
    if (pin == null || !d_accepts.test(pin) || d_connections.contains(pin)
        || d_connections.size() >= d_maxConnections)
      return false;
    // Connecting a pin whose source is this sink, or is driven by it, would make a loop.
    return !makesLoop(pin.getAttachedSource());
  }

  /** Whether the sink is the source or drives it (through any number of controls). */
  private boolean makesLoop(ISignalSource source) {
    Deque<Object> work = new ArrayDeque<Object>();
    Set<Object> visited = new IdentityHashSet<Object>();
    work.push(source);
    while (!work.isEmpty()) {
      Object obj = work.pop();
      // Tested before the visited check, so the sink is found even when it is the starting source.
      if (obj == d_sink)
        return true;
      // Sources that aren't sinks have nothing upstream; the visited set ends cycles already in
      // the graph.
      if (!(obj instanceof ISignalSink) || !visited.add(obj))
        continue;
      for (ISignalSource upstream : ((ISignalSink) obj).getInputPin().getConnectedSources())
        work.push(upstream);
    }
    return false;
  }

  @Override
  public void connect(IOutPin pin) {
    // Tested first, so connecting a pin again is a no-op even on a full input.
    if (d_connections.contains(pin))
      return;
    // No loop check is made here; only canConnect makes it.
    if (pin == null || !d_accepts.test(pin))
      throw new IllegalArgumentException("This input does not take " + pin);
    if (d_connections.size() >= d_maxConnections)
      throw new IllegalStateException("This input takes no more than " + d_maxConnections + " connection(s)");
    d_connections.add(pin);
    changed();
  }

  @Override
  public void disconnect(IOutPin pin) {
    // The change event fires only when a pin was actually removed.
    if (d_connections.remove(pin))
      changed();
  }

  @Override
  public void disconnectAll() {
    if (d_connections.isEmpty())
      return;
    d_connections.clear();
    changed();
  }

  private void setConnections(Collection<IOutPin> pins) {
    // Copied into a new set, so the lists held by a replace task stay unchanged across repeated
    // runs and undos.
    d_connections = new LinkedHashSet<IOutPin>(pins);
    changed();
  }

  /** Tells the model that the sink changed. */
  private void changed() {
    // Unnamed controls aren't model objects, so their inputs fire no event.
    if (d_sink instanceof IPyroObject)
      ((IPyroObject) d_sink).changedEvt();
  }

  //
  // The model objects driving the input
  //

  /**
   * The inputs that decide this one's signal: this one and those of the
   * unnamed controls (sinks that aren't model objects) upstream of it.
   */
  private List<IInPin> getRegion() {
    List<IInPin> region = new ArrayList<IInPin>();
    Set<Object> visited = new IdentityHashSet<Object>();
    Deque<IInPin> work = new ArrayDeque<IInPin>();
    work.push(this);
    while (!work.isEmpty()) {
      IInPin pin = work.pop();
      // Guards against an unnamed control reached through several paths.
      if (!visited.add(pin))
        continue;
      region.add(pin);
      // The search stops at model objects: their own inputs are not part of this input's region.
      for (ISignalSource src : pin.getConnectedSources())
        if (src instanceof ISignalSink && !(src instanceof IPyroObject))
          work.push(((ISignalSink) src).getInputPin());
    }
    return region;
  }

  /**
   * Adds, as dependencies of the given link, the model objects whose outputs
   * drive this input, directly or through unnamed controls.
   */
  public void takeDepSnapshot(DepList deps, DLink link) {
    // Only model objects become dependencies; the unnamed controls in between are walked through,
    // not added.
    for (IInPin pin : getRegion())
      for (ISignalSource src : pin.getConnectedSources())
        if (src instanceof IPyroObject)
          deps.add(link, src);
  }

  /** Whether the object's outputs drive this input, directly or through unnamed controls. */
  public boolean isDrivenBy(Object obj) {
    for (IInPin pin : getRegion())
      for (ISignalSource src : pin.getConnectedSources())
        if (src == obj)
          return true;
    return false;
  }

  /**
   * The task that makes the outputs of the replacement drive this input (and
   * the unnamed controls upstream of it) where the outputs of the source did:
   * each connection to an output of the source goes to the replacement's
   * output at the same place among its outputs, or goes away when the
   * replacement is null or has no fitting output there.
   */
  public Task taskReplaceSource(Object source, Object replacement) {
    // Both connection lists are worked out now, when the task is made; run and undo only set these
    // fixed lists.
    final Map<IInPin, List<IOutPin>> before = new IdentityHashMap<IInPin, List<IOutPin>>();
    final Map<IInPin, List<IOutPin>> after = new IdentityHashMap<IInPin, List<IOutPin>>();
    for (IInPin pin : getRegion()) {
      // Only InPins can be rewritten; other inputs in the region keep their connections.
      if (!(pin instanceof InPin))
        continue;
      InPin in = (InPin) pin;
      List<IOutPin> old = new ArrayList<IOutPin>(in.d_connections);
      List<IOutPin> now = new ArrayList<IOutPin>();
      boolean touched = false;
      for (IOutPin out : old) {
        if (out.getAttachedSource() != source) {
          now.add(out);
          continue;
        }
        touched = true;
        IOutPin repl = getMatchingPin(out, replacement);
        // The replacement pin is left out when the input doesn't take its kind of signal, or when
        // it is already in the new list.
        if (repl != null && in.d_accepts.test(repl) && !now.contains(repl))
          now.add(repl);
      }
      // Untouched inputs are left out, so running the task fires no change event for them.
      if (touched) {
        before.put(in, old);
        after.put(in, now);
      }
    }
    return new AUndoableTask() {
      public void run() {
        for (Map.Entry<IInPin, List<IOutPin>> e : after.entrySet())
          ((InPin) e.getKey()).setConnections(e.getValue());
      }

      public void undo() {
        for (Map.Entry<IInPin, List<IOutPin>> e : before.entrySet())
          ((InPin) e.getKey()).setConnections(e.getValue());
      }
    };
  }

  /** The replacement's output at the place of the pin among its source's outputs. */
  private static IOutPin getMatchingPin(IOutPin pin, Object replacement) {
    // A replacement that is null or not a source has no outputs, so connections to the old source
    // go away.
    if (!(replacement instanceof ISignalSource))
      return null;
    // Example: the source's third output maps to the replacement's third; if the replacement has
    // only two outputs, the connection goes away.
    int ix = pin.getAttachedSource().getOutputPins().indexOf(pin);
    List<IOutPin> pins = ((ISignalSource) replacement).getOutputPins();
    return ix >= 0 && ix < pins.size() ? pins.get(ix) : null;
  }
}
