package eltabex.mv.displays;

import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Filters;

/**
 * The displays of the model's meshes: the edges of each mesh's box. In the
 * 2D view they are drawn in a scene of their own, under the model.
 */
public class GridDisplayManager extends ADisplayMgr<Grid> {
	public GridDisplayManager(PyroMod domain, ModelScene scene, ModelView mv, DisplayFilter filter) {
		// Every mesh is accepted; the filter excludes no type.
		super(domain, mv, filter, new ObjFilter<Grid>(Grid.class, Filters.acceptAll()), newSceneMap(scene));
	}

	@Override
	protected Collection<?> getSources() {
		return d_domain.getGridManager().flatten();
	}

	@Override
	protected void makeParts(final Grid grid, RenderTarget target, List<IDisplayable> out) {
		// Meshes give nothing to the clip caps target. The geometry is read through the lambda,
		// with the draw properties passed in, each time it is drawn.
		if (target == RenderTarget.NORMAL)
			out.add(new GeomDisplay(d_mv.getDrawProps(), p -> grid.getDisplayGeom(p)));
	}
}
