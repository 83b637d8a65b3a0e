// Stand-in for Thunderhead's shared library class thunderheadeng.TeciIO: maps the
// library's own classes saved by older library versions (the "Teci version" a model
// file records) to today's. This stand-in knows no older library classes: every
// class and object is read as it is.
package thunderheadeng;

import java.io.ObjectStreamClass;

public class TeciIO {
	private final int d_version;

	public TeciIO(int teciVersion) {
		d_version = teciVersion;
	}

	public int getVersion() {
		return d_version;
	}

	/** Today's class for a class of the file, or null to load it by its name. */
	public Class<?> resolveClass(ObjectStreamClass desc) {
		return null;
	}

	/** Today's object for one read from the file. */
	public Object resolveObject(Object obj) {
		return obj;
	}
}
