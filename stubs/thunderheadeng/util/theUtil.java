// Stand-in for Thunderhead's shared library class thunderheadeng.util.theUtil:
// null-safe equality and tolerance comparison.
package thunderheadeng.util;

public final class theUtil {
	private theUtil() {
	}

	/** Null-safe equality: two nulls are equal, otherwise a.equals(b). */
	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Whether two numbers differ by no more than the tolerance. */
	public static boolean eq(double a, double b, double tol) {
		return Math.abs(a - b) <= tol;
	}

	/** Whether a number is no further from 0 than the tolerance. */
	public static boolean eq0(double a, double tol) {
		return Math.abs(a) <= tol;
	}

	/** Null-safe hash code: 0 for null. */
	public static int hashCode(Object o) {
		return o == null ? 0 : o.hashCode();
	}
}
