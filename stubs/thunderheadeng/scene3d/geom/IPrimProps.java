// Stand-in for Thunderhead's shared library interface thunderheadeng.scene3d.geom.IPrimProps:
// how one primitive is displayed (immutable). Option bit 2 culls back faces.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.util.Objects;

public interface IPrimProps {
	/** The line stipple pattern of a solid line. */
	int DEF_STIPPLE = 0xFFFF;

	/** How a primitive is displayed when nothing else is said: a plain light gray face. */
	IPrimProps DEF = new Face(Color.LIGHT_GRAY, null, 0);

	/** The material, or null to use the color. */
	IMaterial getMaterial();

	/** The color, or null to use the material. */
	Color getColor();

	double getEdgeWidth();

	double getPointSize();

	int getOptions();

	/** These properties with other options. */
	IPrimProps setOptions(int options);

	/** These properties with another color. */
	IPrimProps setColor(Color color);

	/** Whether any of the option bits is set. */
	default boolean testOptions(int options) {
		return (getOptions() & options) != 0;
	}

	/** Whether back faces are culled (option 2). */
	default boolean getCullFace() {
		return testOptions(2);
	}

	/** How a face is displayed: its color and material. */
	class Face implements IPrimProps {
		private final Color d_color;
		private final IMaterial d_material;
		private final int d_options;

		public Face(Color color, IMaterial material, int options) {
			d_color = color;
			d_material = material;
			d_options = options;
		}

		@Override
		public IMaterial getMaterial() {
			return d_material;
		}

		@Override
		public Color getColor() {
			return d_color;
		}

		@Override
		public double getEdgeWidth() {
			return 1;
		}

		@Override
		public double getPointSize() {
			return 1;
		}

		@Override
		public int getOptions() {
			return d_options;
		}

		@Override
		public Face setOptions(int options) {
			return new Face(d_color, d_material, options);
		}

		@Override
		public Face setColor(Color color) {
			return new Face(color, d_material, d_options);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Face))
				return false;
			Face f = (Face) obj;
			return Objects.equals(d_color, f.d_color) && d_material == f.d_material
					&& d_options == f.d_options;
		}

		@Override
		public int hashCode() {
			return Objects.hash(d_color, System.identityHashCode(d_material), d_options);
		}
	}

	/** How a curve is displayed: its color, width and stipple pattern. */
	class Edge implements IPrimProps {
		private final Color d_color;
		private final double d_width;
		private final int d_stipple;
		private final int d_options;

		public Edge(Color color, double width, int stipple, int options) {
			d_color = color;
			d_width = width;
			d_stipple = stipple;
			d_options = options;
		}

		@Override
		public IMaterial getMaterial() {
			return null;
		}

		@Override
		public Color getColor() {
			return d_color;
		}

		@Override
		public double getEdgeWidth() {
			return d_width;
		}

		@Override
		public double getPointSize() {
			return 1;
		}

		@Override
		public int getOptions() {
			return d_options;
		}

		@Override
		public Edge setOptions(int options) {
			return new Edge(d_color, d_width, d_stipple, options);
		}

		@Override
		public Edge setColor(Color color) {
			return new Edge(color, d_width, d_stipple, d_options);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Edge))
				return false;
			Edge e = (Edge) obj;
			return Objects.equals(d_color, e.d_color) && d_width == e.d_width
					&& d_stipple == e.d_stipple && d_options == e.d_options;
		}

		@Override
		public int hashCode() {
			return Objects.hash(d_color, d_width, d_stipple, d_options);
		}
	}

	/** How a point is displayed: its color and size. */
	class Vertex implements IPrimProps {
		private final Color d_color;
		private final double d_size;
		private final int d_options;

		public Vertex(Color color, double size) {
			this(color, size, 0);
		}

		private Vertex(Color color, double size, int options) {
			d_color = color;
			d_size = size;
			d_options = options;
		}

		@Override
		public IMaterial getMaterial() {
			return null;
		}

		@Override
		public Color getColor() {
			return d_color;
		}

		@Override
		public double getEdgeWidth() {
			return 1;
		}

		@Override
		public double getPointSize() {
			return d_size;
		}

		@Override
		public int getOptions() {
			return d_options;
		}

		@Override
		public Vertex setOptions(int options) {
			return new Vertex(d_color, d_size, options);
		}

		@Override
		public Vertex setColor(Color color) {
			return new Vertex(color, d_size, d_options);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Vertex))
				return false;
			Vertex v = (Vertex) obj;
			return Objects.equals(d_color, v.d_color) && d_size == v.d_size && d_options == v.d_options;
		}

		@Override
		public int hashCode() {
			return Objects.hash(d_color, d_size, d_options);
		}
	}
}
