package eltabex.domain.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import eltabex.domain.Grid;

/**
 * How an FDS geometry object takes part in an FDS+Evac run: in which
 * calculation it is used (its EVACUATION parameter) and the evacuation mesh
 * it belongs to (MESH_ID). Immutable: objects share the instances that
 * {@link #get(int, Grid)} gives.
 */
public final class EvacProps implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** {@link #evacuation}: both the fire and the evacuation calculation (EVACUATION not given). */
	public static final int DEFAULT_USE = 0;
	/** {@link #evacuation}: only the fire calculation (EVACUATION=.FALSE.). */
	public static final int SIM = 1;
	/** {@link #evacuation}: only the evacuation calculation (EVACUATION=.TRUE.). */
	public static final int EVAC = 2;

	/** Used in both calculations, in no particular mesh. */
	public static final EvacProps DEFAULT = new EvacProps(DEFAULT_USE, null);

	/**
	 * Shared instances for the mesh-less cases; get hands these out instead of new objects.
	 */
	private static final EvacProps s_sim = new EvacProps(SIM, null);
	private static final EvacProps s_evac = new EvacProps(EVAC, null);

	/** The calculations the object is used in (FDS EVACUATION): DEFAULT_USE, SIM or EVAC. */
	public final int evacuation;
	/** The evacuation mesh the object belongs to, or null for none in particular. */
	public final Grid mesh;

	private EvacProps(int evacuation, Grid mesh)
	{
		this.evacuation = evacuation;
		this.mesh = mesh;
	}

	/**
	 * The properties of an object used in the given calculations.
	 *
	 * @param evacuation 0 for both calculations, 1 for the fire calculation
	 *        only, 2 for the evacuation calculation only
	 * @param mesh the evacuation mesh, or null
	 * @throws IllegalArgumentException for another calculation index
	 */
	public static EvacProps get(int evacuation, Grid mesh)
	{
		// Only 0, 1 and 2 are accepted.
		if (evacuation < DEFAULT_USE || evacuation > EVAC)
			throw new IllegalArgumentException("No evacuation use " + evacuation);
		// With a mesh, every call makes a new instance, so two such instances are equal only by
		// equals, never by ==.
		if (mesh != null)
			return new EvacProps(evacuation, mesh);
		switch (evacuation)
		{
		case SIM:
			return s_sim;
		case EVAC:
			return s_evac;
		default:
			return DEFAULT;
		}
	}

	/** Keeps the shared instances shared when a model is read back. */
	private Object readResolve() throws ObjectStreamException
	{
		// Deserialisation would create fresh copies of the shared instances. Mapping them back
		// keeps == comparisons against DEFAULT and the others working.
		return mesh == null ? get(evacuation, null) : this;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof EvacProps))
			return false;
		EvacProps other = (EvacProps) o;
		// the same mesh object, not one of the same name
		return evacuation == other.evacuation && mesh == other.mesh;
	}

	@Override
	public int hashCode()
	{
		// The mesh hash is by identity to match equals, which compares the mesh by ==.
		return evacuation * 31 + System.identityHashCode(mesh);
	}

	@Override
	public String toString()
	{
		// For example "2" for evacuation only, or "1 (name)" with the mesh's name.
		return evacuation + (mesh == null ? "" : " (" + mesh.getName() + ")");
	}
}
