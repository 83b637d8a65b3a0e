package eltabex.domain.devices;

import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;

/**
 * A device of the model, written as an FDS DEVC record: a named object with a
 * place in the model (a point, a box, or none). The model keeps its devices
 * in one root group. The user may add FDS parameters to its DEVC record (and
 * to the PROP record of the devices that have one of their own).
 */
public interface IDevice extends IPyroGeomSrc, INamed, ICustomFDSPropsContainer
{
}
