// Stand-in for Thunderhead's shared library interface thunderheadeng.gui.tool.IToolListener:
// told when a tool has finished or was cancelled.
package thunderheadeng.gui.tool;

public interface IToolListener {
	void toolEnded(Tool tool, boolean cancelled);
}
