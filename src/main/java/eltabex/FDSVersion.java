package eltabex;

/**
 * The FDS versions whose input EltaBex writes.
 */
public enum FDSVersion {
	V6_6_0(6, 6, 0);

	private final int d_major;
	private final int d_minor;
	private final int d_patch;

	private FDSVersion(int major, int minor, int patch) {
		d_major = major;
		d_minor = minor;
		d_patch = patch;
	}

	@Override
	public String toString() {
		return "FDS " + d_major + "." + d_minor + "." + d_patch;
	}
}
