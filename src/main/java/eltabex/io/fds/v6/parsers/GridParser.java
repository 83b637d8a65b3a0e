package eltabex.io.fds.v6.parsers;

import java.util.List;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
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
 */
public class GridParser extends AFDS6Parser {

	public GridParser(FDS6ParsingInfo info) {
		super(info);
	}

	@Override
	public void getRecordTypes(Set<String> recordTypes) {
		recordTypes.add("MESH");
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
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
			if (a.getValueNoUnit() == b.getValue(a.getUnit())) {
				throw new FDSRecordFormatException(rec, Intl.intl("MESH XB must span a box: its bounds along an axis are equal."));
			}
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
			if (copy != grid) {
				copy.setGeom(GeomNodeUtil.newNode(new AABoxGeom(CopyBounds.of(copy))));
			}
			if (!first) {
				// each copy needs a name of its own
				copy.setName(getNames(Grid.class).generateValidName(name));
			}
			first = false;
			meshes.add(copy);
			flagObjectAdded(copy);
		}
		return true;
	}
}
