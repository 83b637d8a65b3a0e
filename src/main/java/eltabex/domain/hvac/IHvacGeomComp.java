package eltabex.domain.hvac;

import eltabex.domain.geom.IModelObj;

/**
 * An HVAC component that has a place in the model: a duct or a node, kept
 * among the model's objects.
 */
public interface IHvacGeomComp extends IModelObj {
}
