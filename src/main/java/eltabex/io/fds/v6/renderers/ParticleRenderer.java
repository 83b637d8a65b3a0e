package eltabex.io.fds.v6.renderers;

import java.util.Collection;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitDouble;

/**
 * Writes the PART records of the particles the objects written use (and of those written even
 * when unused): massless tracers (MASSLESS), droplets of a species (SPEC_ID) or solid particles
 * made as a surface (SURF_ID), with their size distribution, output and color, and their
 * custom parameters.
 */
public class ParticleRenderer extends AFDS6Renderer {
	/** The diameter of a particle that wasn't given one. */
	private static final UnitDouble DEF_DIAMETER = new Particle("", Particle.Type.TRACER, new Output(1), null)
			.getDiameter();

	/**
	 * A particle's record refers to no ramp, device or control: it needs neither the IDs of the
	 * file's records nor the renderer of signal connections.
	 */
	public ParticleRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns) {
	}

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Particle.class);
	}

	@Override
	public Collection<IPyroObject> sortPyroObjects(Collection<IPyroObject> objs) {
		return ModelOrder.sort(objs, PyroMod::getPartList);
	}

	@Override
	protected boolean render(IFDSRecordRenderer recRend, IPyroObject obj) {
		Particle part = (Particle) obj;
		FDSRenderRecord rec = FDS6Const.newRenderRecord("PART");
		rec.setValue("ID", part.getName());
		// A tracer is MASSLESS. A droplet names its species and a solid particle its surface, each
		// only when one is set.
		switch (part.getType()) {
		case TRACER:
			rec.setValue("MASSLESS", Boolean.TRUE);
			break;
		case LIQUID:
			if (part.getSpecies() != null) {
				rec.setValue("SPEC_ID", part.getSpecies().getName());
			}
			break;
		case SOLID:
			if (part.getSurface() != null) {
				rec.setValue("SURF_ID", part.getSurface().getName());
			}
			break;
		}

		// droplets need their diameter; the others only when one was given
		if (part.getType() == Particle.Type.LIQUID || !part.getDiameter().equals(DEF_DIAMETER)) {
			// Diameters are compared as UnitDouble values. A particle that isn't a droplet and
			// whose diameter equals DEF_DIAMETER writes none.
			rec.setValue("DIAMETER", part.getDiameter());
		}
		switch (part.getDistribution()) {
		case CONST:
			rec.setValue("MONODISPERSE", Boolean.TRUE);
			break;
		case ROSIN_RAMMLER:
			rec.setValue("DISTRIBUTION", "ROSIN-RAMMLER");
			break;
		case LOGNORMAL:
			rec.setValue("DISTRIBUTION", "LOGNORMAL");
			break;
		// Any other distribution writes neither MONODISPERSE nor DISTRIBUTION.
		default:
			break;
		}
		rec.setValue("GAMMA_D", Double.valueOf(part.getGammaD()), false);
		rec.setValue("SIGMA_D", part.getSigmaD());

		Output out = part.getOutput();
		rec.setValue("SAMPLING_FACTOR", Integer.valueOf(out.d_samplingFactor), false);
		rec.setValue("AGE", out.d_age);
		rec.setValue("INITIAL_TEMPERATURE", part.getInitialTemp());
		// A particle is always rendered as visible, with no transparency parameter.
		renderColor(rec, true, part.getColor(), "RGB", "COLOR", null);

		renderCustomFDSProps(rec, part);
		recRend.render(rec, part);
		return true;
	}
}
