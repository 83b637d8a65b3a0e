package eltabex.domain.devices;

import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;

/**
 * A device of the model, written as an FDS DEVC record: a named object with a
 * place in the model (a point, a box, or none). The model keeps its devices
 * in one root group.
 */
public interface IDevice extends IPyroGeomSrc, INamed
{
}
