package eltabex.domain.hvac;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

/**
 * An HVAC component that the model keeps in its HVAC list (fans, filters,
 * aircoils, leaks), as opposed to the nodes and ducts that are placed in the
 * model's geometry.
 */
public interface IHvacObject extends INamed, IPyroObject
{
}
