package eltabex.legacy.v86.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import eltabex.domain.geom.FDSUtil;

/**
 * The texture coordinate generators of model files before version 87 (old
 * "eltabex.geom.TexCoordGenerator" and its default instances, the anonymous
 * classes $1 and $2): textures laid from the texture origin of each
 * primitive ({@link #DEFAULT_PRIM}) or of the object ({@link #DEFAULT_OBJ}).
 * Only read: each turns into today's default texture mapper, whose
 * coordinates are made from the object's texture origin (see
 * {@link FDSUtil#getDefaultTexMapper()}).
 */
public class TexCoordGenerator implements Serializable {
	static final long serialVersionUID = 1L;

	/** Textures laid from each primitive's origin (old "eltabex.geom.TexCoordGenerator$1"). */
	public static final TexCoordGenerator DEFAULT_PRIM = new TexCoordGenerator() {
		// The old streams name this kind $1. It must stay the first anonymous class here.
		static final long serialVersionUID = 1L;
	};

	/** Textures laid from the object's origin (old "eltabex.geom.TexCoordGenerator$2"). */
	public static final TexCoordGenerator DEFAULT_OBJ = new TexCoordGenerator() {
		// The old streams name this kind $2. It must stay the second anonymous class here, after
		// DEFAULT_PRIM.
		static final long serialVersionUID = 1L;
	};

	/** Today's default texture mapper (also for the anonymous kinds, which inherit this). */
	protected Object readResolve() throws ObjectStreamException {
		// Both anonymous kinds inherit this, so every generator read turns into the one default
		// mapper.
		return FDSUtil.getDefaultTexMapper();
	}
}
