package eltabex.domain.signals;

import java.io.Serializable;

/**
 * An output of a signal source: what the source measures, detects or
 * computes, offered to the inputs of sinks and to ramps.
 */
public interface IOutPin extends Serializable {

  /** The name the pin is known by among its source's pins. */
  String getName();

  /** The source whose output this is. */
  ISignalSource getAttachedSource();

  /** Makes the pin an output of the given source (a copied source's pins). */
  void setSource(ISignalSource source);
}
