package eltabex.domain.rasterization;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSUtil;
import eltabex.domain.geom.IObstruction;

import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Makes the display properties of the faces of the blocks an obstruction is
 * turned into: each face shows its colour, or its surface's, like the faces of
 * the obstruction itself; the blocks are closed boxes, so their back faces are
 * culled.
 */
public class ObstFragGenerator implements IFragGenerator {
	/** The option flag of faces whose back side need not be drawn. */
	private static final int CULL = 2;

	private final IObstruction d_obst;

	public ObstFragGenerator(IObstruction obst, RasterizationOptions options) {
		d_obst = obst;
	}

	/** A face without a surface of its own shows the obstruction's first surface. */
	@Override
	public IPrimProps generateDisplayProps(FaceProps face) {
		// A face without a surface needs the obstruction to have at least one surface, else
		// indexing the empty array throws.
		Surface s = face.surface != null ? face.surface : d_obst.getSurfaces()[0];
		// Back faces are culled because the blocks are closed boxes, so their back sides never
		// show.
		return FDSUtil.newObstFaceProps(face.color, s, CULL);
	}
}
