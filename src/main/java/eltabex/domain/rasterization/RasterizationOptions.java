package eltabex.domain.rasterization;

import java.io.Serializable;

/**
 * How the model's objects are turned into blocks on the meshes (FDS reads only
 * blocks along the axes), or, with the immersed boundary method, written as
 * they are (FDS GEOM). A set of options is not changed: the setters give a new
 * one.
 */
public class RasterizationOptions implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Whether objects are turned into blocks at all (else each is written as its bounding box). */
	public final boolean enabled;
	/** Whether blocks may span several cells (else each cell is a block of its own). */
	public final boolean largeBlocks;
	/**
	 * Whether objects with the same properties are turned into blocks
	 * together, so that where they overlap one block is written for both.
	 */
	public final boolean mergeIdentical;
	/** When merging: whether objects whose blocks don't touch are kept apart. */
	public final boolean separateDisconnected;
	/** When merging: whether objects of different names may be merged. */
	public final boolean ignoreMergeNames;
	/** Whether every obstruction is thickened to at least a cell, not only those with THICKEN. */
	public final boolean forceThicken;
	/** Whether the blocks an object is converted to are put in a composite object (else in a group). */
	public final boolean geomGroups;
	/** Whether objects already made of blocks along the axes are snapped to the cells too. */
	public final boolean rasterizeAligned;
	/** Whether obstructions are written as FDS GEOM (the immersed boundary method) instead of blocks. */
	public final boolean immersedBoundary;

	/** The default options: large blocks, thin obstructions allowed, only unaligned objects converted. */
	public RasterizationOptions() {
		// In order: enabled, large blocks, no merging, separate disconnected objects (used once
		// merging is on), names kept apart, no forced thickening, composite objects, aligned
		// objects left as they are, no immersed boundary.
		this(true, true, false, true, false, false, true, false, false);
	}

	public RasterizationOptions(boolean enabled, boolean largeBlocks, boolean mergeIdentical,
			boolean separateDisconnected, boolean ignoreMergeNames, boolean forceThicken, boolean geomGroups,
			boolean rasterizeAligned) {
		// The public constructors always leave the immersed boundary method off; only
		// setImmersedBoundary gives a set with it on.
		this(enabled, largeBlocks, mergeIdentical, separateDisconnected, ignoreMergeNames, forceThicken,
				geomGroups, rasterizeAligned, false);
	}

	/**
	 * Only this class calls it, so immersedBoundary is set just through setImmersedBoundary.
	 */
	private RasterizationOptions(boolean enabled, boolean largeBlocks, boolean mergeIdentical,
			boolean separateDisconnected, boolean ignoreMergeNames, boolean forceThicken, boolean geomGroups,
			boolean rasterizeAligned, boolean immersedBoundary) {
		this.enabled = enabled;
		this.largeBlocks = largeBlocks;
		this.mergeIdentical = mergeIdentical;
		this.separateDisconnected = separateDisconnected;
		this.ignoreMergeNames = ignoreMergeNames;
		this.forceThicken = forceThicken;
		this.geomGroups = geomGroups;
		this.rasterizeAligned = rasterizeAligned;
		this.immersedBoundary = immersedBoundary;
	}

	/** These options with the immersed boundary method on or off. */
	public RasterizationOptions setImmersedBoundary(boolean immersed) {
		// A new set rather than a changed field, so any set already handed out keeps its values.
		return new RasterizationOptions(enabled, largeBlocks, mergeIdentical, separateDisconnected,
				ignoreMergeNames, forceThicken, geomGroups, rasterizeAligned, immersed);
	}
}
