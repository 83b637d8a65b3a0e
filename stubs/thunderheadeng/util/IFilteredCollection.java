// Stand-in for Thunderhead's shared library interface thunderheadeng.util.IFilteredCollection:
// a view of the elements of a collection that pass a filter.
package thunderheadeng.util;

import java.util.Collection;

public interface IFilteredCollection<T> extends Collection<T> {
}
