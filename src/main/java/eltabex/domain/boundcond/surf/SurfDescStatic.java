package eltabex.domain.boundcond.surf;

/**
 * The description of a predefined surface: it has no parameters, so all
 * descriptions of one class are equal.
 */
public abstract class SurfDescStatic implements ISurfDesc {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return getClass().getName().hashCode();
	}

	/** A solid wall at the ambient temperature: FDS's INERT surface. */
	public static class Inert extends SurfDescStatic {
		private static final long serialVersionUID = 1L;
	}

	/** A wall that no heat passes through (FDS's ADIABATIC=.TRUE.). */
	public static class Adiabatic extends SurfDescStatic {
		private static final long serialVersionUID = 1L;

		/**
		 * The description a user-defined surface gives for the same physics: a
		 * heater/cooler surface that is adiabatic.
		 */
		public static ConstantTempSurfDesc getNonStaticRep() {
			return new ConstantTempSurfDesc(null);
		}
	}
}
