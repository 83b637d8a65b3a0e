package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import eltabex.domain.variant.Variant;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * The shape of the solid a surface covers, as FDS's GEOMETRY gives it: a
 * flat wall (CARTESIAN), the outside of a cylinder (CYLINDRICAL) or of a
 * sphere (SPHERICAL). FDS computes the heat conduction into the solid in
 * that geometry, and gives particles of the surface that shape. Immutable.
 */
public interface IGeometry extends Serializable
{
	/** FDS's default: a flat wall, of no given size. */
	public static final IGeometry DEFAULT = new Cartesian(SIUS.newud(0, 0), SIUS.newud(0, 0));

	/**
	 * A flat wall (GEOMETRY='CARTESIAN'). A particle of the surface is a
	 * plate of the length (LENGTH) and width (WIDTH); a size of 0 is not
	 * given.
	 */
	public static class Cartesian implements IGeometry
	{
		private static final long serialVersionUID = 1L;

		public final UnitDouble d_length;
		public final UnitDouble d_width;

		/**
		 * @param length LENGTH; 0 when not given
		 * @param width WIDTH; 0 when not given
		 */
		public Cartesian(UnitDouble length, UnitDouble width)
		{
			// Both sizes must be given: checkLength rejects null, and 0 is what stands for a size
			// not given.
			d_length = checkLength(length, "LENGTH");
			d_width = checkLength(width, "WIDTH");
		}

		@Override
		public boolean equals(Object o)
		{
			if(!(o instanceof Cartesian))
				return false;
			Cartesian other = (Cartesian)o;
			return d_length.equals(other.d_length) && d_width.equals(other.d_width);
		}

		@Override
		public int hashCode()
		{ return 31 * d_length.hashCode() + d_width.hashCode(); }
	}

	/**
	 * The outside of a cylinder (GEOMETRY='CYLINDRICAL'): the layers of the
	 * surface wrap a core of the inner radius (INNER_RADIUS, 0 for a solid
	 * cylinder). A particle of the surface is a cylinder of the radius
	 * (RADIUS) and length (LENGTH).
	 */
	public static class Cylindrical implements IGeometry
	{
		private static final long serialVersionUID = 1L;

		public final UnitDouble d_innerRadius;
		/** RADIUS; null when not given. */
		public final UnitDouble d_radius;
		/** LENGTH: a constant length, or {@link Variant#DEFAULT} when not given. */
		public final Variant d_length;

		/**
		 * @param innerRadius INNER_RADIUS (0 for none)
		 * @param radius RADIUS; null when not given
		 * @param length LENGTH: a constant; {@link Variant#DEFAULT} (or
		 *        null) when not given
		 */
		public Cylindrical(UnitDouble innerRadius, UnitDouble radius, Variant length)
		{
			// Null becomes DEFAULT before the check, so a null length and an explicit DEFAULT give
			// equal geometries.
			if(length == null)
				length = Variant.DEFAULT;
			// A length that is neither the default nor a constant is rejected.
			if(!length.isDefault() && !length.isConstant())
				throw new IllegalArgumentException("The length of a cylinder is a constant: " + length);
			d_innerRadius = checkLength(innerRadius, "INNER_RADIUS");
			// Only RADIUS may stay null; INNER_RADIUS must be given, with 0 for a solid cylinder.
			d_radius = radius == null ? null : checkLength(radius, "RADIUS");
			// A constant is rebuilt from its checked value, so it must be a non-negative length;
			// the default is kept as it is.
			d_length = length.isConstant() ? Variant.constant(checkLength((UnitDouble)length.val, "LENGTH")) : length;
		}

		@Override
		public boolean equals(Object o)
		{
			if(!(o instanceof Cylindrical))
				return false;
			Cylindrical other = (Cylindrical)o;
			// The radius may be null, so it is compared through theUtil and not with equals.
			return d_innerRadius.equals(other.d_innerRadius) && theUtil.equal(d_radius, other.d_radius)
					&& d_length.equals(other.d_length);
		}

		@Override
		public int hashCode()
		{ return (31 * d_innerRadius.hashCode() + theUtil.hashCode(d_radius)) * 31 + d_length.hashCode(); }
	}

	/**
	 * The outside of a sphere (GEOMETRY='SPHERICAL'): the layers wrap a core
	 * of the inner radius (INNER_RADIUS, 0 for a solid sphere). A particle of
	 * the surface is a sphere of the radius (RADIUS).
	 */
	public static class Spherical implements IGeometry
	{
		private static final long serialVersionUID = 1L;

		public final UnitDouble d_innerRadius;
		/** RADIUS; null when not given. */
		public final UnitDouble d_radius;

		/**
		 * @param innerRadius INNER_RADIUS (0 for none)
		 * @param radius RADIUS; null when not given
		 */
		public Spherical(UnitDouble innerRadius, UnitDouble radius)
		{
			d_innerRadius = checkLength(innerRadius, "INNER_RADIUS");
			// As in Cylindrical, a null RADIUS stays null while INNER_RADIUS must be given.
			d_radius = radius == null ? null : checkLength(radius, "RADIUS");
		}

		@Override
		public boolean equals(Object o)
		{
			if(!(o instanceof Spherical))
				return false;
			Spherical other = (Spherical)o;
			return d_innerRadius.equals(other.d_innerRadius) && theUtil.equal(d_radius, other.d_radius);
		}

		@Override
		public int hashCode()
		{ return 31 * d_innerRadius.hashCode() + theUtil.hashCode(d_radius); }
	}

	/**
	 * The value, when it is a length that is not negative.
	 *
	 * @throws IllegalArgumentException otherwise
	 */
	private static UnitDouble checkLength(UnitDouble length, String param)
	{
		// Rejects null, a value whose unit doesn't match, and a negative value; 0 passes, since it
		// means a size not given.
		if(length == null || !length.isCompatible(SIUS.unit(0)) || length.getValueNoUnit() < 0)
			throw new IllegalArgumentException("Bad " + param + ": " + length);
		return length;
	}
}
