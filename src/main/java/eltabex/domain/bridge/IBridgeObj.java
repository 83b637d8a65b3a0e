package eltabex.domain.bridge;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

/**
 * An object of the model's bridge list: a named link between signal sources
 * and the objects they drive, written as an FDS CTRL record.
 */
public interface IBridgeObj extends IPyroObject, INamed
{
}
