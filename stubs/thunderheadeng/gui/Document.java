// Stand-in for Thunderhead's shared library class thunderheadeng.gui.Document:
// the document an application edits, with the views that show it.
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Document {
	private final List<View> d_views = new ArrayList<View>();

	public void addView(View view) {
		if (!d_views.contains(view))
			d_views.add(view);
	}

	public void removeView(View view) {
		d_views.remove(view);
	}

	public List<View> getViews() {
		return Collections.unmodifiableList(d_views);
	}
}
