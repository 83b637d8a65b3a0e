// Stand-in for Thunderhead's shared library class thunderheadeng.scene3d.geom.PropsBuilder:
// builds the display properties of a run of primitives, primitive after primitive.
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.List;

public class PropsBuilder {
	private final List<IPrimProps> d_props = new ArrayList<IPrimProps>();

	/** The properties of the next primitive. */
	public void add(IPrimProps props) {
		d_props.add(props);
	}

	/** The properties of the next count primitives. */
	public void add(IPrimProps props, int count) {
		for (int i = 0; i < count; i++)
			d_props.add(props);
	}

	/** The properties of the source's first count primitives, for the next count. */
	public void add(IPropsSrc src, int count) {
		for (int i = 0; i < count;) {
			int n = src.getUniformCount(i, count - i);
			add(src.get(i), n);
			i += n;
		}
	}

	/** The properties of all the primitives given. */
	public IPropsSrc finalizeProps() {
		boolean uniform = !d_props.isEmpty();
		for (IPrimProps p : d_props)
			uniform &= p.equals(d_props.get(0));
		if (uniform)
			return new UniformProps(d_props.get(0), d_props.size());
		return new FlattenedProps(d_props.toArray(new IPrimProps[0]));
	}
}
