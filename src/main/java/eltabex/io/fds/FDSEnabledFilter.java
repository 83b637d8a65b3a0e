package eltabex.io.fds;

import java.util.function.Predicate;

import eltabex.domain.IPyroObject;

/**
 * Accepts the model objects that are written to the FDS file: enabled, in groups that are all
 * enabled (disabling a group disables what it holds).
 */
public class FDSEnabledFilter implements Predicate<IPyroObject> {
	@Override
	public boolean test(IPyroObject obj) {
		// Walks from the object up to the top group, where the parent is null. Any disabled object
		// on the way excludes it.
		for (IPyroObject o = obj; o != null; o = o.getParent()) {
			if (!o.isEnabled()) {
				return false;
			}
		}
		return true;
	}
}
