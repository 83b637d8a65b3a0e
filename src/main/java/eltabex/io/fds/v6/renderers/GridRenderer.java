package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

/**
 * Writes the meshes as MESH records, in the model's order: ID, cells (IJK), box
 * (XB) and the mesh's custom parameters.
 */
public class GridRenderer extends AFDS6Renderer {

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Grid.class);
	}

	@Override
	protected boolean render(IFDSRecordRenderer recRend, IPyroObject pyroObj) {
		Grid grid = (Grid) pyroObj;
		Grid.GridGeom geom = (Grid.GridGeom) grid.getGeom().getLocalGeom();

		FDSRenderRecord rec = FDS6Const.newRenderRecord("MESH");
		rec.setValue("ID", grid.getName());
		rec.setValue("IJK", new FDSArray<Integer>(geom.xDivs, geom.yDivs, geom.zDivs));
		renderXB(rec, "XB", grid.getMinPoint(), grid.getMaxPoint());
		renderCustomFDSProps(rec, grid);
		recRend.render(rec, grid);
		return true;
	}
}
