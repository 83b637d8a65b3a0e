// Stand-in for Thunderhead's shared library class thunderheadeng.scene3d.geom.FlattenedProps:
// display properties given one a primitive.
package thunderheadeng.scene3d.geom;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

public class FlattenedProps implements IPropsSrc {
	private final IPrimProps[] d_props;

	public FlattenedProps(IPrimProps[] props) {
		d_props = props;
	}

	@Override
	public IPrimProps get(int index) {
		return d_props[index];
	}

	@Override
	public int getUniformCount(int start, int count) {
		int end = Math.min(start + count, d_props.length);
		int i = start + 1;
		while (i < end && Objects.equals(d_props[i], d_props[start]))
			i++;
		return i - start;
	}

	@Override
	public IPropsSrc subset(int start, int count) {
		return new FlattenedProps(Arrays.copyOfRange(d_props, start, start + count));
	}

	@Override
	public Iterator<IPrimProps> iterator() {
		return Arrays.asList(d_props).iterator();
	}
}
