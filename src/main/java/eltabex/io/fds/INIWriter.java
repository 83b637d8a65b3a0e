package eltabex.io.fds;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;

import eltabex.domain.IPyroObject;

import thunderheadeng.geometry.AABox;

/**
 * Writes the Smokeview settings file (CHID.ini) that goes with an FDS input file: how Smokeview
 * first shows the case. Each setting is a keyword line followed by its values on the next line.
 * <ul>
 * <li>When EltaBex wrote a GE1 file of the model's geometry (the DUMP RENDER_FILE) and it is to
 * be shown, Smokeview shows that geometry (SHOWCADANDGRID) and hides the FDS blocks, which the
 * GE1 geometry covers (SHOWBLOCKS 0); otherwise the blocks are shown as the input defines them
 * (SHOWBLOCKS 1).</li>
 * <li>Smokeview's clipping box (XYZCLIP) is set to the bounds of the meshes, with clipping off:
 * the user can then switch clipping on and start from the whole domain.</li>
 * </ul>
 */
public class INIWriter {
	private final AABox d_meshBounds;

	/**
	 * @param meshBounds the box around the meshes of the case
	 */
	public INIWriter(AABox meshBounds) {
		d_meshBounds = meshBounds;
	}

	/**
	 * Writes the settings.
	 *
	 * @param ge1Written whether a GE1 file of the geometry is written with the input file
	 * @param displayGE1 whether Smokeview is to show the GE1 geometry
	 * @param viewsInINI whether the model's views are not written to a views file of their own
	 *        (Smokeview then starts from its own views)
	 * @param objs the objects written to the input file
	 */
	public void write(OutputStream out, boolean ge1Written, boolean displayGE1, boolean viewsInINI,
			Collection<? extends IPyroObject> objs) throws IOException {
		// In US-ASCII, characters outside the charset are written as replacement characters.
		PrintWriter w = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.US_ASCII));
		boolean showGE1 = ge1Written && displayGE1;

		w.println("SHOWCADANDGRID");
		// Each value goes on its own line after its keyword, indented by one space.
		w.println(showGE1 ? " 1" : " 0");
		w.println("SHOWBLOCKS");
		w.println(showGE1 ? " 0" : " 1");

		// An empty or inverted box (min above max on any axis) writes no clipping box at all.
		if (d_meshBounds != null && d_meshBounds.getMinX() <= d_meshBounds.getMaxX()
				&& d_meshBounds.getMinY() <= d_meshBounds.getMaxY() && d_meshBounds.getMinZ() <= d_meshBounds.getMaxZ()) {
			w.println("XYZCLIP");
			// 0 leaves clipping off.
			w.println(" 0");
			// Locale.US keeps a dot as the decimal point under any default locale; %f gives six
			// decimals, e.g. 12.5 gives 12.500000.
			w.println(String.format(Locale.US, " 0 %f 0 %f", d_meshBounds.getMin().x, d_meshBounds.getMax().x));
			w.println(String.format(Locale.US, " 0 %f 0 %f", d_meshBounds.getMin().y, d_meshBounds.getMax().y));
			w.println(String.format(Locale.US, " 0 %f 0 %f", d_meshBounds.getMin().z, d_meshBounds.getMax().z));
		}
		// Flushed but not closed, so the stream stays open for the caller.
		w.flush();
		// PrintWriter does not throw on write errors; checkError surfaces them so a failed write
		// still throws.
		if (w.checkError()) {
			throw new IOException("Could not write the Smokeview settings");
		}
	}
}
