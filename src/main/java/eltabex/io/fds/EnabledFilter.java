package eltabex.io.fds;

import java.util.function.Predicate;

import eltabex.domain.IPyroObject;

/**
 * Accepts the model objects that are enabled.
 */
public class EnabledFilter implements Predicate<IPyroObject> {
	@Override
	public boolean test(IPyroObject obj) {
		// Only the object itself is checked, not the groups it is in; FDSEnabledFilter checks
		// those.
		return obj.isEnabled();
	}
}
