package eltabex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The FDS versions whose input EltaBex writes.
 */
public enum FDSVersion {
	V6_6_0(6, 6, 0);

	/**
	 * The version FDS prints in the header of its output, e.g. "Revision :
	 * FDS6.6.0-129-g3e6ae5d-release" (FDS 6.2 and later) or "Version : FDS
	 * 6.1.2".
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("FDS[ _-]?(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

	private final int d_major;
	private final int d_minor;
	private final int d_patch;

	private FDSVersion(int major, int minor, int patch) {
		d_major = major;
		d_minor = minor;
		d_patch = patch;
	}

	/** The versions EltaBex can write input for, oldest first. */
	public static FDSVersion[] getSupported() {
		return values();
	}

	/**
	 * Runs the FDS program without an input file, which makes it print its
	 * version and stop, and finds the version of input it reads: the newest
	 * supported version that is not newer than it.
	 *
	 * @param timeout how long FDS is given to tell its version, in
	 *            milliseconds; it is stopped then
	 * @throws IOException when FDS can't be run, doesn't tell its version in
	 *             time, or is older than every supported version
	 */
	public static FDSVersion detectCompability(File fdsExe, int timeout) throws IOException {
		if (!fdsExe.isFile())
			throw new FileNotFoundException(fdsExe.getPath());
		ProcessBuilder pb = new ProcessBuilder(fdsExe.getAbsolutePath());
		// FDS runs in the temporary folder, so any files it writes do not land in the working
		// directory.
		pb.directory(new File(System.getProperty("java.io.tmpdir")));
		// Standard error is merged, so a version printed there is found too.
		pb.redirectErrorStream(true);
		final Process process = pb.start();
		// Closing its input gives FDS end of input at once if it waits for some.
		process.getOutputStream().close();
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Output is read on its own thread so a full pipe can't block FDS while this thread waits.
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[4096];
				try (InputStream in = process.getInputStream()) {
					for (int n; (n = in.read(buf)) > 0;) {
						synchronized (output) {
							output.write(buf, 0, n);
						}
					}
				} catch (IOException e) {
					// the process was stopped; what it printed is kept
				}
			}
		}, "FDS version");
		// A daemon thread, so a reader stuck on a live process does not keep the program running.
		reader.setDaemon(true);
		reader.start();
		try {
			if (!process.waitFor(timeout, TimeUnit.MILLISECONDS))
				process.destroyForcibly();
			// FDS and the reader each get up to the timeout, so the whole wait can reach twice the
			// timeout.
			reader.join(timeout);
		} catch (InterruptedException e) {
			process.destroyForcibly();
			// The interrupt flag is restored, and whatever output was collected is still searched.
			Thread.currentThread().interrupt();
		}
		String text;
		synchronized (output) {
			text = new String(output.toByteArray(), StandardCharsets.UTF_8);
		}
		Matcher m = VERSION_PATTERN.matcher(text);
		if (!m.find())
			throw new IOException(String.format(Intl.intl("%s did not tell its FDS version."), fdsExe.getName()));
		int major = Integer.parseInt(m.group(1));
		int minor = Integer.parseInt(m.group(2));
		int patch = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
		FDSVersion compatible = null;
		// getSupported is oldest first, so the last match is the newest version not newer than
		// FDS: FDS 6.7.1 gives V6_6_0, while 6.5.3 gives none.
		for (FDSVersion v : getSupported()) {
			if (v.compareTo(major, minor, patch) <= 0)
				compatible = v;
		}
		if (compatible == null)
			throw new IOException(String.format(Intl.intl("FDS %1$d.%2$d.%3$d is not supported: EltaBex works with FDS %4$s and later."),
					major, minor, patch, getSupported()[0]));
		return compatible;
	}

	/** Compares this version with the given one: negative, zero or positive as it is older, the same or newer. */
	private int compareTo(int major, int minor, int patch) {
		if (d_major != major)
			return Integer.compare(d_major, major);
		if (d_minor != minor)
			return Integer.compare(d_minor, minor);
		return Integer.compare(d_patch, patch);
	}

	/** The version number, e.g. "6.6.0". */
	@Override
	public String toString() {
		return d_major + "." + d_minor + "." + d_patch;
	}
}
