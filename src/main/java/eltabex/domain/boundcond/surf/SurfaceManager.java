package eltabex.domain.boundcond.surf;

import java.awt.Color;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's surfaces, in groups. It always holds the predefined surfaces
 * (see {@link PredefSurf}), which the user can neither rename nor remove.
 */
public class SurfaceManager extends Composite<Surface> {
	private static final long serialVersionUID = 1L;

	/** The color the obstructions of the INERT and ADIABATIC surfaces are drawn in. */
	private static final Color SOLID_COLOR = new Color(255, 204, 102);

	public SurfaceManager() {
		super(Intl.intl("Surfaces"), Surface.class);
		// One surface per PredefSurf constant, so a new manager holds them all.
		for (PredefSurf ps : PredefSurf.values())
			addDefault(newPredefined(ps));
	}

	/**
	 * The predefined surface; one that is missing (from a model saved without
	 * it) is added.
	 */
	public Surface get(PredefSurf ps) {
		// Searches every group. A predefined surface is found by what it is, not by its name.
		for (Surface s : flatten())
			if (s.isPredefined(ps))
				return s;
		// Reached only when the manager lacks it. Adding it makes the next call return this same
		// surface.
		Surface s = newPredefined(ps);
		add(s);
		return s;
	}

	/**
	 * Adds the predefined surfaces that no surface of the manager is named
	 * after (models saved before a predefined surface existed lack it).
	 */
	public void addPredefined() {
		// The lookup is by name: a surface already holding a predefined name keeps that predefined
		// surface from being added.
		for (PredefSurf ps : PredefSurf.values())
			if (get(ps.name()) == null)
				add(newPredefined(ps));
	}

	/** A new surface of the name and physics of the predefined surface. */
	private static Surface newPredefined(PredefSurf ps) {
		switch (ps) {
		case INERT:
			return new Surface(ps.name(), SOLID_COLOR, null, new SurfDescStatic.Inert());
		case ADIABATIC:
			return new Surface(ps.name(), SOLID_COLOR, null, new SurfDescStatic.Adiabatic());
		case OPEN:
			return new Surface(ps.name(), new Color(204, 229, 255), null, new SurfDescStatic.Open());
		case MIRROR:
			return new Surface(ps.name(), new Color(178, 178, 178), null, new SurfDescStatic.Mirror());
		case PERIODIC:
			return new Surface(ps.name(), new Color(255, 128, 128), null, new SurfDescStatic.Periodic());
		case HVAC:
			return new Surface(ps.name(), new Color(0, 0, 255), null, new SurfDescStatic.Hvac());
		default:
			// Reached only by a PredefSurf constant without a case above; each new constant needs
			// one.
			throw new AssertionError(ps);
		}
	}
}
