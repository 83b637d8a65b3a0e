package eltabex.domain.devices;

/**
 * A device placed at a free point of the model (a
 * {@link eltabex.domain.geom.FreePointLoc}), not attached to a surface.
 */
public interface IFreePointDevice extends IDevice
{
}
