package eltabex.domain.geom;

import java.awt.Color;
import java.util.Collection;
import java.util.Set;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.particle.Particle;
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * A cloud of particles (FDS INIT with PART_ID): particles of a kind put in a box (XB) at the
 * start of the simulation, or again at intervals (DT_INSERT). Their number is given for the
 * whole box (N_PARTICLES) or for each grid cell in it (N_PARTICLES_PER_CELL), their mass by
 * the mass per volume of the box (MASS_PER_VOLUME).
 */
public class PartCloud extends NamedPyroObject
	implements IModelObj, IPyroGeomSrc, IDirectDependent, ICustomFDSPropsContainer
{
	private static final long serialVersionUID = 1L;

	/**
	 * Translucent blue at alpha 0.3, so the objects inside the cloud stay visible.
	 */
	private static final Color s_color = new Color(0f, 0.5f, 1f, 0.3f);

	/** The box, in {@link eltabex.geom.Geometry#LU}. */
	private AABoxGeom d_box;
	/** The particles put in the box; never null. */
	private Particle d_particle;
	/**
	 * These cannot change after construction; only the box, the particle and the custom parameters
	 * can.
	 */
	private final int d_count;
	private final boolean d_perCell;
	private final UnitDouble d_massPerVolume;
	private final UnitDouble d_dtInsert;
	private CustomFDSProps d_customProps;

	/**
	 * @param box the box, in {@link eltabex.geom.Geometry#LU}
	 * @param particle the particles put in the box
	 * @param count the number of particles (at least 1): in the box, or in each cell
	 * @param perCell whether the number is that of each cell (N_PARTICLES_PER_CELL) rather
	 *        than of the box (N_PARTICLES)
	 * @param massPerVolume MASS_PER_VOLUME; null when not given (massless particles)
	 * @param dtInsert the interval at which the particles are put again (DT_INSERT); null
	 *        when they are put once
	 */
	public PartCloud(String name, AABoxGeom box, Particle particle, int count, boolean perCell,
			UnitDouble massPerVolume, UnitDouble dtInsert)
	{
		super(name);
		// A per-cell count must also be at least 1. The mass and the insertion interval may be
		// null.
		if (box == null || particle == null || count < 1)
			throw new IllegalArgumentException("A particle cloud needs a box, a particle and a number of particles");
		d_box = box;
		d_particle = particle;
		d_count = count;
		d_perCell = perCell;
		d_massPerVolume = massPerVolume;
		d_dtInsert = dtInsert;
		d_customProps = CustomFDSProps.EMPTY;
	}

	/** The box, in {@link eltabex.geom.Geometry#LU}. */
	public AABoxGeom getBox()
	{
		return d_box;
	}

	/** The particles put in the box; never null. */
	public Particle getParticle()
	{
		return d_particle;
	}

	/** The number of particles: in the box, or in each cell (see {@link #isPerCell()}). */
	public int getCount()
	{
		return d_count;
	}

	/** Whether {@link #getCount()} is the number of particles in each cell. */
	public boolean isPerCell()
	{
		return d_perCell;
	}

	/** MASS_PER_VOLUME; null when not given. */
	public UnitDouble getMassPerVolume()
	{
		return d_massPerVolume;
	}

	/** DT_INSERT; null when the particles are put once. */
	public UnitDouble getDtInsert()
	{
		return d_dtInsert;
	}

	// ============================= IPyroGeomSrc ==============================

	@Override
	public IGeomNode getGeom()
	{
		return GeomNodeUtil.newNode(d_box);
	}

	/** Takes the box around the geometry: a cloud is always a box. */
	@Override
	public void setGeom(IGeomNode geom)
	{
		// The box is rebuilt from the bounding box before the comparison, so an equal box raises
		// no event.
		AABoxGeom box = new AABoxGeom(geom.getBoundingBox(new AABox()));
		if (theUtil.equal(box, d_box))
			return;
		d_box = box;
		changedEvt();
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		return new DisplayGeom(getGeom(), new IPrimProps.Face(s_color, null, 0));
	}

	// ========================= ICustomFDSPropsContainer =======================

	@Override
	public void getCustomFDSTypes(Collection<String> types)
	{
		types.add("INIT");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String type)
	{
		return d_customProps;
	}

	@Override
	public void setCustomFDSProps(String type, CustomFDSProps props)
	{
		// Null is stored as EMPTY, so getCustomFDSProps never returns null.
		d_customProps = props == null ? CustomFDSProps.EMPTY : props;
		changedEvt();
	}

	// ============================ IDirectDependent ============================

	/** The particle, which can only be replaced by another. */
	@Override
	public void takeDepSnapshot(DepList list)
	{
		// The particle is required, unlike the weak links of InitRegion's species.
		list.add(DLink.REQUIRED, d_particle);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates)
	{
		// Removing everything that isn't a Particle also removes null, so the particle can be
		// swapped but not dropped.
		if (dep == d_particle)
			candidates.removeIf(c -> !(c instanceof Particle));
	}

	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement)
	{
		// A null or non-particle replacement gives no task, which keeps d_particle non-null.
		if (dep == null || dep != d_particle || !(replacement instanceof Particle))
			return EmptyTask.INSTANCE;
		return new AReplaceRefTask<Particle>(dep, replacement)
		{
			@Override
			protected void set(Particle value)
			{
				// The field is set directly, so the event must be raised here.
				d_particle = value;
				changedEvt();
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events)
	{
		return EmptyTask.INSTANCE;
	}
}
