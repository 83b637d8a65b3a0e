package eltabex.domain.geom;

/**
 * An object that cuts holes in the obstructions it overlaps (FDS HOLE).
 */
public interface IHole extends FDSObject {
}
