package eltabex.domain.dependencies;

/**
 * One object (the source) referring to another (the target), and how strongly.
 */
public final class Dependency {
	public final IDirectDependent source;
	public final Object target;
	public final DLink link;

	/**
	 * Immutable; equals is not overridden, so two dependencies are equal only if they are the same
	 * object.
	 */
	public Dependency(IDirectDependent source, Object target, DLink link) {
		this.source = source;
		this.target = target;
		this.link = link;
	}

	@Override
	public String toString() {
		return source + " -" + link + "-> " + target;
	}
}
