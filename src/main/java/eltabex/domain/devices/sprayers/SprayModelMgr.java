package eltabex.domain.devices.sprayers;

import java.util.Collections;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;

import thunderheadeng.units.UnitDouble;

/**
 * The model's spray models, in groups: the root group nozzles and sprinklers
 * choose how they spray from.
 */
public class SprayModelMgr extends Composite<SprayModel>
{
	public SprayModelMgr()
	{ super(Intl.intl("Spray Models"), SprayModel.class); }

	/**
	 * Adds the default spray model, water spraying at 60 L/min in FDS's
	 * default jet, unless one of its name is there. Its droplets are the
	 * list's first water droplets, else new ones added to the list.
	 */
	public void addDefaults(ParticleList particles)
	{
		// Takes the first liquid particle whose species has the water vapour's name; particles
		// with no species are skipped.
		Particle water = null;
		for(Particle p : particles.flatten())
			if(p.getType() == Particle.Type.LIQUID && p.getSpecies() != null
					&& ExSpecList.Predefined.WATER_VAPOR.getName().equals(p.getSpecies().getName()))
			{
				water = p;
				break;
			}
		if(water == null)
		{
			water = new Particle(Intl.intl("Water Droplets"), Particle.Type.LIQUID, new Output(10), null);
			// Prefers the model's own water vapour species, when the domain is a PyroMod that has
			// one, over the predefined one.
			ExSpec vapor = particles.getDomain() instanceof PyroMod ? ((PyroMod)particles.getDomain()).getExSpecList()
					.find(ExSpecList.Predefined.WATER_VAPOR.getName(), ExSpec.class, true) : null;
			water.setSpecies(vapor != null ? vapor : ExSpecList.Predefined.WATER_VAPOR.spec);
			// The new particle is added only when its name is free in the list.
			if(particles.get(water.getName()) == null)
				particles.add(water);
		}
		// There is no flow ramp, so the flow is steady, and the spray has a single default jet.
		addDefault(new SprayModel(Intl.intl("Water Spray"), water,
				new SprayModel.VolumeFlowRate(new UnitDouble(60, Unit.valueOf("L/min")), null),
				Collections.singletonList(new SprayModel.Jet())));
	}

	private static final long serialVersionUID = 1L;
}
