// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.search.ITest:
// a search region, tested against candidates (such as bounding boxes).
package thunderheadeng.geometry.search;

public interface ITest<T> {
	/** Where the candidate lies with respect to the region. */
	Containment test(T candidate);
}
