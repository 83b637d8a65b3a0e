// Stand-in for Thunderhead's shared library interface thunderheadeng.gui.colorscheme.ColorChangedListener:
// told when the colours in use change.
package thunderheadeng.gui.colorscheme;

public interface ColorChangedListener {
	void colorChanged(ColorChangedEvent evt);
}
