package eltabex.domain.boundcond.surf;

/**
 * The description of a predefined surface (see {@link PredefSurf}): it has
 * no parameters, so all descriptions of one class are equal.
 */
public abstract class SurfDescStatic implements ISurfDesc
{
	private static final long serialVersionUID = 1L;

	/** The predefined surface this is the description of. */
	public abstract PredefSurf getPredefType();

	/**
	 * Equal exactly when of the same class: two Inert descriptions are equal, an Inert and an Open
	 * are not. getClass() rather than instanceof, so a subclass is never equal to its parent.
	 */
	@Override
	public boolean equals(Object o)
	{ return o != null && o.getClass() == getClass(); }

	/**
	 * Hashes the class name, so it agrees with equals: all instances of one class hash alike, and
	 * the hash is the same from run to run.
	 */
	@Override
	public int hashCode()
	{ return getClass().getName().hashCode(); }

	/** A solid wall at the ambient temperature: FDS's INERT surface. */
	public static class Inert extends SurfDescStatic
	{
		private static final long serialVersionUID = 1L;

		@Override
		public PredefSurf getPredefType()
		{ return PredefSurf.INERT; }
	}

	/** A wall that no heat passes through (FDS's ADIABATIC=.TRUE.). */
	public static class Adiabatic extends SurfDescStatic
	{
		private static final long serialVersionUID = 1L;

		/**
		 * The slip condition of the wall, in models saved before version 63
		 * (the model reader makes it a custom parameter); null since.
		 */
		public final ISlip slip;

		/**
		 * No description built here carries a slip.
		 */
		public Adiabatic()
		{ slip = null; }

		@Override
		public PredefSurf getPredefType()
		{ return PredefSurf.ADIABATIC; }

		/**
		 * The description a user-defined surface gives for the same physics: a
		 * heater/cooler surface that is adiabatic.
		 */
		public static ConstantTempSurfDesc getNonStaticRep()
		{
			// A net heat flux of zero with the default time function and FDS's emissivity, so
			// isAdiabatic() holds for the regulation of this description.
			return new ConstantTempSurfDesc(TempRegulation.newAdiabaticTR(null, false), new ParticleInjection(),
					IGeometry.DEFAULT);
		}
	}

	/** A passive opening to the outside: FDS's OPEN surface. */
	public static class Open extends SurfDescStatic
	{
		private static final long serialVersionUID = 1L;

		@Override
		public PredefSurf getPredefType()
		{ return PredefSurf.OPEN; }
	}

	/** A symmetry plane: FDS's MIRROR surface. */
	public static class Mirror extends SurfDescStatic
	{
		private static final long serialVersionUID = 1L;

		@Override
		public PredefSurf getPredefType()
		{ return PredefSurf.MIRROR; }
	}

	/** A boundary through which the flow leaves and comes back at the opposite side: FDS's PERIODIC surface. */
	public static class Periodic extends SurfDescStatic
	{
		private static final long serialVersionUID = 1L;

		@Override
		public PredefSurf getPredefType()
		{ return PredefSurf.PERIODIC; }
	}

	/** A vent that an HVAC duct node joins: FDS's HVAC surface. */
	public static class Hvac extends SurfDescStatic
	{
		private static final long serialVersionUID = 1L;

		@Override
		public PredefSurf getPredefType()
		{ return PredefSurf.HVAC; }
	}
}
