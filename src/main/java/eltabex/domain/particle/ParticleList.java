package eltabex.domain.particle;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's particles (PART), in groups.
 */
public class ParticleList extends Composite<Particle> {
	private static final long serialVersionUID = 1L;

	public ParticleList() {
		// Titled "Particles" and typed to Particle elements.
		super(Intl.intl("Particles"), Particle.class);
	}
}
