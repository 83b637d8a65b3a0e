// Stand-in for Thunderhead's shared library class thunderheadeng.util.Warning:
// a problem found while reading a file, and what was done about it.
package thunderheadeng.util;

public class Warning implements IWarning {
	public static final int INFO_PROBLEM = 0;
	public static final int INFO_SOLUTION = 1;

	private final String d_problem;
	private final String d_solution;

	public Warning(String problem, String solution) {
		d_problem = problem;
		d_solution = solution;
	}

	public static int[] getWarningInfoTypes() {
		return new int[] { INFO_PROBLEM, INFO_SOLUTION };
	}

	public static String[] getWarningInfoDescriptions() {
		return new String[] { "Problem", "Solution" };
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Comparable getWarningInfo(int infoType) {
		String info = infoType == INFO_PROBLEM ? d_problem : infoType == INFO_SOLUTION ? d_solution : null;
		return info != null ? info : "";
	}

	@Override
	public String toString() {
		return d_problem + " " + d_solution;
	}
}
