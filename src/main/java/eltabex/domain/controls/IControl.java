package eltabex.domain.controls;

import java.io.Serializable;

import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;

/**
 * A control: a sink whose input pin is connected to the outputs of devices
 * and other controls, and a source whose output (its first pin) is what it
 * makes of them. The named controls ({@link ControlBridge}) are the CTRL
 * records of the model; the operations between them and the devices
 * (logical, timing, math) are the FUNCTION_TYPE, INPUT_ID, LATCH,
 * INITIAL_STATE, ... those records are written with.
 */
public interface IControl extends ISignalSink, ISignalSource, Serializable
{
}
