package eltabex.domain.signals;

/**
 * An output pin that carries an on/off state: a detector that activated, a
 * measurement past its setpoint, the result of a logical control. FDS
 * objects, nozzles and controls are driven by such pins (their DEVC_ID or
 * CTRL_ID).
 */
public class LogicOutPin extends AOutPin {
  private static final long serialVersionUID = 1L;

  /** @see AOutPin#AOutPin(ISignalSource, String) */
  public LogicOutPin(ISignalSource source, String label) {
    // A null label makes this the source's main output.
    super(source, label);
  }
}
