package eltabex.domain.signals;

/**
 * An object driven by signals: it activates, opens, or changes as the
 * sources connected to its input pin say.
 */
public interface ISignalSink {

  /**
   * The input the driving sources connect to; InPin follows it upstream when searching for loops
   * and driving objects.
   */
  IInPin getInputPin();
}
