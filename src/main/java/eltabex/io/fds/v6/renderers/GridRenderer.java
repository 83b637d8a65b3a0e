package eltabex.io.fds.v6.renderers;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitDouble;

/**
 * Writes the meshes as MESH records, in the model's order: ID, cells (IJK), box
 * (XB) and the mesh's custom parameters. After the MESH record of a mesh whose
 * cells differ in size along an axis come that axis' TRNX (TRNY, TRNZ)
 * records: FDS's piecewise-linear transformation (no IDERIV, which would make
 * it a polynomial), one record per interior cell boundary, mapping its evenly
 * spaced computational coordinate (CC) to its physical one (PC), for the mesh
 * of MESH_NUMBER, the mesh's place among the file's MESH records.
 */
public class GridRenderer extends AFDS6Renderer {
	/**
	 * Case-insensitive and per line: "&MESH" at the start of a line, after optional whitespace.
	 * The \b keeps names such as "&MESHX" from counting.
	 */
	private static final Pattern s_meshRec = Pattern.compile("(?im)^\\s*&MESH\\b");

	/** The number of MESH records written before the next one. */
	private int d_meshNumber;

	/** @param additionalRecords the records written before the meshes' (they may hold MESH records) */
	public GridRenderer(String additionalRecords) {
		// Null means there are no additional records. The MESH records found there come before
		// this renderer's, so they count toward MESH_NUMBER.
		Matcher m = s_meshRec.matcher(additionalRecords == null ? "" : additionalRecords);
		while (m.find())
			d_meshNumber++;
	}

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
		// The count is raised after the MESH record, so MESH_NUMBER is this mesh's place from 1.
		// For example, with two MESH records in the additional records, the first grid is number
		// 3.
		d_meshNumber++;
		for (int axis = 0; axis < 3; axis++) {
			// A uniform axis gets no records. For a non-uniform one, i runs over the interior
			// lines only, 1 to divisions-1.
			for (int i = 1; i < geom.getDivisions(axis) && !geom.isUniform(axis); i++) {
				double lo = geom.getMin(axis), hi = geom.getMax(axis);
				// Axis 0, 1 and 2 give TRNX, TRNY and TRNZ.
				FDSRenderRecord trn = FDS6Const.newRenderRecord("TRN" + "XYZ".charAt(axis));
				// The evenly spaced position of line i. For example, 4 divisions from 0 to 2 give
				// CC 0.5, 1.0 and 1.5, each paired with that line's actual position as PC.
				trn.setValue("CC", new UnitDouble(lo + (hi - lo) * i / geom.getDivisions(axis), Geometry.LU));
				trn.setValue("PC", new UnitDouble(geom.getLine(axis, i), Geometry.LU));
				trn.setValue("MESH_NUMBER", d_meshNumber);
				// The transformation records directly follow their own MESH record.
				recRend.render(trn, grid);
			}
		}
		return true;
	}
}
