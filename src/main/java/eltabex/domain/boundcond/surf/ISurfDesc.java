package eltabex.domain.boundcond.surf;

import java.io.Serializable;

/**
 * The physics of a surface (what FDS's SURF record says beyond its looks):
 * inert, adiabatic, held at a temperature, burning, ... Descriptions are
 * immutable, so surfaces and their copies may share them; two are equal when
 * they describe the same physics.
 */
public interface ISurfDesc extends Serializable {
}
