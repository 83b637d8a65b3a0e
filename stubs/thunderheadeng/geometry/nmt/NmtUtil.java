// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.nmt.NmtUtil:
// helpers for non-manifold models.
package thunderheadeng.geometry.nmt;

public final class NmtUtil {
	private NmtUtil() {
	}

	/** Whether the group id is among the groups. */
	public static boolean findGroup(int[] groups, int id) {
		for (int g : groups) {
			if (g == id)
				return true;
		}
		return false;
	}
}
