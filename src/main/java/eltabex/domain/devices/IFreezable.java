package eltabex.domain.devices;

import eltabex.domain.signals.ISignalSink;

/**
 * A device whose output can be frozen: its input pin is connected to the
 * device or control that stops it updating (FDS DEVC NO_UPDATE_DEVC_ID or
 * NO_UPDATE_CTRL_ID) while that is on.
 */
public interface IFreezable extends IDevice, ISignalSink
{
}
