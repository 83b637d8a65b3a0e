package eltabex.domain.signals;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/**
 * The input of a signal sink, connected to the output pins of sources.
 */
public interface IInPin extends Serializable {

  /** The sources whose output pins are connected to this input. */
  Collection<ISignalSource> getConnectedSources();

  /** The output pins connected to this input, in the order they were connected. */
  Set<IOutPin> getConnections();

  /**
   * Whether the output pin may be connected: the input takes that kind of
   * signal, has room for another connection, isn't connected to it yet, and
   * the connection makes no loop.
   */
  boolean canConnect(IOutPin pin);

  /**
   * Connects the output pin (nothing happens when it is connected already).
   *
   * @throws IllegalArgumentException when the input doesn't take that kind
   *         of signal
   * @throws IllegalStateException when the input has no room for another
   *         connection
   */
  void connect(IOutPin pin);

  /** Disconnects the output pin, if it is connected. */
  void disconnect(IOutPin pin);

  /**
   * Disconnects every output pin, leaving the input with no connections.
   */
  void disconnectAll();

  /** The sink whose input this is. */
  ISignalSink getAttachedSink();
}
