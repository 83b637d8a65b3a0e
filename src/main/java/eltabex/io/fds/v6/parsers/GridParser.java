package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

/**
 * Reads the MESH records into the model's meshes: the box (XB) and its
 * numbers of cells (IJK), both with FDS's defaults, copied by a MULT record
 * (MULT_ID). The other parameters (MPI_PROCESS, COLOR, EVACUATION, ...) are
 * kept as the mesh's custom parameters. Meshes keep the order of the file.
 * Once all are read, the TRNX (TRNY, TRNZ) records of a mesh (MESH_NUMBER: its
 * place among the file's meshes, MULT copies included) and axis give its cells'
 * boundaries along the axis when they are FDS's piecewise-linear transformation
 * (no IDERIV, increasing CC and PC inside the mesh); otherwise they are kept as
 * written in the additional records.
 */
public class GridParser extends AFDS6Parser {

	public GridParser(FDS6ParsingInfo info) {
		super(info);
	}

	@Override
	public void getRecordTypes(Set<String> recordTypes) {
		recordTypes.add("MESH");
		recordTypes.add("TRNX");
		recordTypes.add("TRNY");
		recordTypes.add("TRNZ");
	}

	/** The meshes made of the file's MESH records, in FDS's order. */
	private final List<Grid> d_fileMeshes = new ArrayList<Grid>();
	/**
	 * The TRNX, TRNY and TRNZ records are held until every MESH record is read, because
	 * MESH_NUMBER counts meshes that later records may still add.
	 */
	private final List<FDSParseRecord> d_trns = new ArrayList<FDSParseRecord>();

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		if (rec.getType().startsWith("TRN")) {
			d_trns.add(rec); // read once all meshes are
			return true;
		}
		// IJK is read with its defaults, and each of the three numbers of cells must be at least
		// 1.
		FDSArray<Integer> ijk = rec.getArray("IJK", true);
		int[] divs = new int[3];
		for (int i = 0; i < 3; i++) {
			Integer n = ijk.get(i);
			if (n == null || n <= 0) {
				throw new FDSRecordFormatException(rec, Intl.intl("MESH IJK must give three numbers of cells greater than zero."));
			}
			divs[i] = n;
		}

		FDSArray<UnitDouble> xb = rec.getArray("XB", true);
		UnitDouble[] lo = new UnitDouble[3], hi = new UnitDouble[3];
		for (int i = 0; i < 3; i++) {
			UnitDouble a = xb.get(2 * i), b = xb.get(2 * i + 1);
			if (a == null || b == null) {
				throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s must specify geometry."), "MESH"));
			}
			// The two bounds are compared in the unit of the first one, and equal bounds would
			// give a box with no thickness.
			if (a.getValueNoUnit() == b.getValue(a.getUnit())) {
				throw new FDSRecordFormatException(rec, Intl.intl("MESH XB must span a box: its bounds along an axis are equal."));
			}
			// XB may give an axis's bounds in either order. For example, 2,0 gives lo 0 and hi 2.
			boolean ordered = a.getValueNoUnit() < b.getValue(a.getUnit());
			lo[i] = ordered ? a : b;
			hi[i] = ordered ? b : a;
		}

		String name = parseName(rec, "ID", Grid.class);
		Grid grid = new Grid(name, new UnitPoint3D(lo), new UnitPoint3D(hi), divs[0], divs[1], divs[2]);
		CustomFDSProps custom = getCustomVals(rec);
		grid.setCustomFDSProps(custom);
		if (!custom.isEmpty()) {
			getResult().extractedUnsupportedRecs.add(rec);
		}

		GridList meshes = getContainer().getGridManager();
		Pair<String, List<Grid>> copies = applyMult(rec, "MULT_ID", grid);
		boolean first = true;
		for (Grid copy : copies.v2) {
			// A MULT copy gets a box made from its own bounds.
			if (copy != grid) {
				copy.setGeom(GeomNodeUtil.newNode(new AABoxGeom(CopyBounds.of(copy))));
			}
			// Only the first mesh of the list keeps the record's ID.
			if (!first) {
				// each copy needs a name of its own
				copy.setName(getNames(Grid.class).generateValidName(name));
			}
			first = false;
			meshes.add(copy);
			flagObjectAdded(copy);
			// A mesh's place in this list is its MESH_NUMBER minus 1, with MULT copies counted.
			d_fileMeshes.add(copy);
		}
		return true;
	}

	@Override
	protected void done() {
		// Records are grouped by type and mesh, for example "TRNX2", in the order each key first
		// appears. A record with no MESH_NUMBER gets a key that stretch rejects.
		Map<String, List<FDSParseRecord>> groups = new LinkedHashMap<String, List<FDSParseRecord>>();
		for (FDSParseRecord rec : d_trns)
			groups.computeIfAbsent(rec.getType() + rec.getInteger("MESH_NUMBER", true), k -> new ArrayList<>()).add(rec);
		for (List<FDSParseRecord> recs : groups.values())
			if (!stretch(recs))
				getResult().unparsedRecords.addAll(recs);
	}

	/** Gives the mesh the cell boundaries of its transformation records of one axis; false when they don't fit. */
	private boolean stretch(List<FDSParseRecord> recs) {
		// The fourth letter names the axis, so TRNX gives 0 and TRNZ gives 2.
		int axis = "XYZ".indexOf(recs.get(0).getType().charAt(3));
		Integer number = recs.get(0).getInteger("MESH_NUMBER", true);
		if (number == null || number < 1 || number > d_fileMeshes.size())
			return false;
		Grid grid = d_fileMeshes.get(number - 1);
		Grid.GridGeom geom = (Grid.GridGeom) grid.getGeom().getLocalGeom();
		// Each record adds one inner point, and the mesh's bounds are the two end points. So 2
		// records give n = 3 pieces and 4 points in cc and pc.
		int n = recs.size() + 1;
		double[] cc = new double[n + 1], pc = new double[n + 1];
		cc[0] = pc[0] = geom.getMin(axis);
		cc[n] = pc[n] = geom.getMax(axis);
		for (int i = 1; i < n; i++) {
			FDSParseRecord rec = recs.get(i - 1);
			// A record with IDERIV, without CC or PC, or with other parameters does not fit this
			// linear form, so the whole group is kept as written.
			if (rec.contains("IDERIV") || !rec.contains("CC") || !rec.contains("PC") || !rec.getUnknownProps().isEmpty())
				return false;
			cc[i] = rec.getUnitDouble("CC").getValue(Geometry.LU);
			pc[i] = rec.getUnitDouble("PC").getValue(Geometry.LU);
		}
		// Both series must rise strictly over all n + 1 points, so every CC and PC must lie
		// strictly inside the mesh.
		for (int i = 1; i <= n; i++)
			if (!(cc[i] > cc[i - 1] && pc[i] > pc[i - 1]))
				return false;
		// The current cell sizes are copied, so the other two axes keep theirs and only this
		// axis's sizes are replaced.
		double[][] sizes = new double[3][];
		for (int a = 0; a < 3; a++) {
			sizes[a] = new double[geom.getDivisions(a)];
			for (int i = 0; i < sizes[a].length; i++)
				sizes[a][i] = geom.getLine(a, i + 1) - geom.getLine(a, i);
		}
		// each boundary's evenly spaced computational coordinate, mapped through the CC/PC pairs
		double last = pc[0];
		for (int i = 1, k = 1; i <= sizes[axis].length; i++) {
			// Boundary i sits at an evenly spaced computational coordinate. With CC from 0 to 10
			// and 5 cells, i = 2 gives xi = 4.
			double xi = cc[0] + (cc[n] - cc[0]) * i / sizes[axis].length;
			// xi only grows, so the piece index k never has to move back.
			while (k < n && xi > cc[k])
				k++;
			// The last boundary is set to the mesh's maximum exactly, so the sizes add up to the
			// mesh's span without drift.
			double line = i == sizes[axis].length ? pc[n]
					: pc[k - 1] + (pc[k] - pc[k - 1]) * (xi - cc[k - 1]) / (cc[k] - cc[k - 1]);
			sizes[axis][i - 1] = line - last;
			last = line;
		}
		grid.setGeom(GeomNodeUtil.newNode(new Grid.GridGeom(grid.getBounds(), sizes[0], sizes[1], sizes[2])));
		return true;
	}
}
