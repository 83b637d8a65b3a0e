package eltabex.domain.dependencies;

/**
 * How strongly an object depends on another that it refers to.
 */
public enum DLink {
	/** The reference may simply be cleared when the other object goes. */
	WEAK,
	/** The object goes too when the other goes (if it can be deleted). */
	STRONG,
	/** The object cannot be without the other: the reference must be replaced by another object. */
	REQUIRED
}
