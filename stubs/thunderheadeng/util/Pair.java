// Stand-in for Thunderhead's shared library class thunderheadeng.util.Pair:
// an immutable pair of values, compared by the values it holds.
package thunderheadeng.util;

public class Pair<A, B> {
	public final A v1;
	public final B v2;

	public Pair(A v1, B v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Pair))
			return false;
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return theUtil.equal(v1, other.v1) && theUtil.equal(v2, other.v2);
	}

	@Override
	public int hashCode() {
		return 31 * theUtil.hashCode(v1) + theUtil.hashCode(v2);
	}

	@Override
	public String toString() {
		return "(" + v1 + ", " + v2 + ")";
	}
}
