// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.search.IResult:
// receives what a search finds.
package thunderheadeng.geometry.search;

public interface IResult<T> {
	void add(T found);
}
