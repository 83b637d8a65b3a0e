// Stand-in for Thunderhead's shared library interface thunderheadeng.util.IWarning:
// a warning that gives a value for each of the kinds of information a
// WarningReport shows.
package thunderheadeng.util;

public interface IWarning {
	@SuppressWarnings("rawtypes")
	Comparable getWarningInfo(int infoType);
}
