// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.manip.IManipulatable:
// geometry that can be reshaped by dragging handles.
package thunderheadeng.geometry.manip;

import java.util.Collection;

public interface IManipulatable {
	/** The handles that reshape this geometry. */
	Collection<? extends IHandle> generateManipHandles();
}
