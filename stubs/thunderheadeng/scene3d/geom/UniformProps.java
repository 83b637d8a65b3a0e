// Stand-in for Thunderhead's shared library class thunderheadeng.scene3d.geom.UniformProps:
// the same display properties for every primitive.
package thunderheadeng.scene3d.geom;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class UniformProps implements IPropsSrc {
	private final IPrimProps d_props;
	/** The length of the run; Integer.MAX_VALUE for any number of primitives. */
	private final int d_count;

	/** The properties for any number of primitives. */
	public UniformProps(IPrimProps props) {
		this(props, Integer.MAX_VALUE);
	}

	UniformProps(IPrimProps props, int count) {
		d_props = props;
		d_count = count;
	}

	@Override
	public IPrimProps get(int index) {
		return d_props;
	}

	@Override
	public int getUniformCount(int start, int count) {
		return count;
	}

	@Override
	public IPropsSrc subset(int start, int count) {
		return new UniformProps(d_props, count);
	}

	/** The properties, once a primitive of the run (without end for any number). */
	@Override
	public Iterator<IPrimProps> iterator() {
		return new Iterator<IPrimProps>() {
			private int d_i = 0;

			@Override
			public boolean hasNext() {
				return d_i < d_count;
			}

			@Override
			public IPrimProps next() {
				if (d_i >= d_count)
					throw new NoSuchElementException();
				if (d_count != Integer.MAX_VALUE)
					d_i++;
				return d_props;
			}
		};
	}
}
