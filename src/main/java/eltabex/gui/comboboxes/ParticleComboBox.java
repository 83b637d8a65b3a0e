package eltabex.gui.comboboxes;

import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;

/**
 * A PyroComboBox showing the Particles of a ParticleList.
 * @see eltabex.domain.particle.Particle, eltabex.domain.particle.ParticleList,
 * PyroComboBox
 */
public class ParticleComboBox extends PyroComboBox<Particle> {
	
	private static final long serialVersionUID = -9040537254460011684L;
	
	public ParticleComboBox(ParticleList particleMgr) {
		super(particleMgr, Particle.class);
	}
	
	/**
	 * A non-null nullStr puts a null entry with that label at the top; selected may be null to
	 * pick it.
	 */
	public ParticleComboBox(ParticleList particleMgr, Particle selected, String nullStr) {
		super(particleMgr, selected, nullStr, Particle.class);
	}
}
