package eltabex.domain.signals;

import java.util.List;

/**
 * An object whose outputs can drive other objects (devices, controls).
 */
public interface ISignalSource {

  /** The output pins, in a fixed order. */
  List<IOutPin> getOutputPins();
}
