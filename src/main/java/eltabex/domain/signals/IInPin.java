package eltabex.domain.signals;

import java.io.Serializable;
import java.util.Collection;

/**
 * The input of a signal sink, connected to the output pins of sources.
 */
public interface IInPin extends Serializable {

  /** The sources whose output pins are connected to this input. */
  Collection<ISignalSource> getConnectedSources();
}
