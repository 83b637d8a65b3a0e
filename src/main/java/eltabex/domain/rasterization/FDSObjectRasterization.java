package eltabex.domain.rasterization;

import java.util.Collection;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.util.Pair;

/**
 * An object (or objects) turned into blocks on the meshes: each block with the
 * properties of its six faces (-x, +x, -y, +y, -z, +z), or one for all.
 */
public class FDSObjectRasterization {
	/**
	 * Each pair is a block with its face properties: six in -x, +x, -y, +y, -z, +z order, or one
	 * for all faces. sources are the objects the blocks stand for.
	 */
	public final Pair<IGeom, FaceProps[]>[] geoms;
	public final IFragGenerator fragGen;
	public final Collection<?> sources;

	public FDSObjectRasterization(Pair<IGeom, FaceProps[]>[] geoms, IFragGenerator fragGen, Collection<?> sources) {
		this.geoms = geoms;
		this.fragGen = fragGen;
		this.sources = sources;
	}
}
