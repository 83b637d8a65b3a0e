package eltabex.io.fds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.AABox;

/**
 * Reads what EltaBex needs of the Smokeview file (CHID.smv) that FDS writes
 * at the start of a run: the meshes of the case. The file is a list of
 * keyword lines, each starting in the first column, with their values on
 * the indented lines that follow. A mesh is a GRID keyword (with the mesh's
 * ID on its line; its cell counts follow) and then a PDIM keyword, followed
 * by the mesh's bounds XMIN XMAX YMIN YMAX ZMIN ZMAX (m).
 */
public class SMVReader {
	/** What was read of a Smokeview file. */
	public static class SMVInfo {
		/** The meshes, in the file's order. */
		public final List<MeshInfo> meshes = new ArrayList<MeshInfo>();
	}

	/** A mesh of the case. */
	public static class MeshInfo {
		/** The box the mesh fills (m). */
		public final AABox bounds;

		private MeshInfo(AABox bounds) {
			this.bounds = bounds;
		}
	}

	/**
	 * Reads the Smokeview file.
	 *
	 * @throws IOException when the file cannot be read, or the bounds of a
	 *         mesh are not six numbers
	 */
	public SMVInfo read(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		SMVInfo info = new SMVInfo();
		boolean inGrid = false;
		int lineNo = 0;
		for (String line; (line = reader.readLine()) != null;) {
			lineNo++;
			if (line.isEmpty() || Character.isWhitespace(line.charAt(0)))
				continue;
			String keyword = line.trim().split("\\s+")[0];
			if (keyword.equals("GRID")) {
				inGrid = true;
			} else if (keyword.equals("PDIM") && inGrid) {
				inGrid = false;
				String values = reader.readLine();
				lineNo++;
				info.meshes.add(new MeshInfo(parseBounds(values, lineNo)));
			}
		}
		return info;
	}

	private static AABox parseBounds(String line, int lineNo) throws IOException {
		String[] words = line == null ? new String[0] : line.trim().split("\\s+");
		if (words.length < 6)
			throw new IOException(String.format("Line %d: the bounds of a mesh are six numbers", lineNo));
		double[] v = new double[6];
		try {
			for (int i = 0; i < 6; i++)
				v[i] = Double.parseDouble(words[i]);
		} catch (NumberFormatException e) {
			throw new IOException(String.format("Line %d: %s", lineNo, e.getMessage()));
		}
		return new AABox(v[0], v[2], v[4], v[1], v[3], v[5]);
	}
}
