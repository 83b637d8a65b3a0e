package eltabex.domain.signals;

import eltabex.domain.INamed;

/**
 * Base of the output pins: the source the pin belongs to and what the pin
 * carries among the source's outputs. Pins are compared by identity: a sink
 * connected to a pin is connected to that output of that source.
 */
public abstract class AOutPin implements IOutPin {
  private static final long serialVersionUID = 1L;

  /**
   * Not final: setSource moves the pin to a copied source.
   */
  private ISignalSource d_source;
  private final String d_label;

  /**
   * @param source the source the pin belongs to
   * @param label what the pin carries among the source's outputs (shown
   *        after the source's name), or null for the source's main output
   */
  protected AOutPin(ISignalSource source, String label) {
    d_source = source;
    d_label = label;
  }

  @Override
  public ISignalSource getAttachedSource() {
    return d_source;
  }

  @Override
  public void setSource(ISignalSource source) {
    d_source = source;
  }

  /** What the pin carries among its source's outputs, or null for the main output. */
  public String getLabel() {
    return d_label;
  }

  /**
   * The source's name, followed by what the pin carries when it isn't the
   * source's main output, e.g. "LM1 (Layer Height)".
   */
  @Override
  public String getName() {
    // A source that isn't INamed has no name here, leaving only the label.
    String owner = d_source instanceof INamed ? ((INamed) d_source).getName() : null;
    String label = getLabel();
    // The main output of an unnamed source is named by the empty string.
    if (label == null)
      return owner == null ? "" : owner;
    // A labelled pin of an unnamed source is named by its label alone.
    if (owner == null)
      return label;
    return owner + " (" + label + ")";
  }

  @Override
  public String toString() {
    return getName();
  }
}
