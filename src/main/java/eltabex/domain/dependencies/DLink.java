package eltabex.domain.dependencies;

/**
 * How strongly an object depends on another that it refers to.
 */
public enum DLink {
	/** The reference may simply be cleared when the other object goes. */
	WEAK,
	/** The reference must be replaced by another object when the other goes. */
	STRONG,
	/** The object cannot be without the other: it goes too. */
	REQUIRED
}
