package eltabex.domain.geom;

import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;

/**
 * An object of the model's geometry tree (the groups that
 * {@link ModelComposite} holds): an FDS geometry object (obstruction, hole,
 * vent, ...), an initial region, an HVAC node or duct.
 */
public interface IModelObj extends IPyroGeomSrc, INamed
{
}
