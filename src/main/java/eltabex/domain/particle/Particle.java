package eltabex.domain.particle;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Set;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * A kind of Lagrangian particle (FDS's PART record): massless tracers that
 * follow the flow, liquid droplets of a species (SPEC_ID) that evaporate, or
 * solid particles whose shape and material are those of a surface (SURF_ID).
 * Droplets have a size distribution around a median diameter.
 */
public class Particle extends NamedPyroObject implements ICustomFDSPropsContainer, IDirectDependent {
	private static final long serialVersionUID = 1L;

	/** What the particles are. */
	public static enum Type {
		/** Massless tracers (MASSLESS=.TRUE.). */
		TRACER,
		/** Droplets of a liquid species (SPEC_ID). */
		LIQUID,
		/** Solid particles made as a surface (SURF_ID). */
		SOLID
	}

	/** The distribution of the droplets' sizes (DISTRIBUTION). */
	public static enum Distribution {
		/** All of the median diameter (MONODISPERSE=.TRUE.). */
		CONST,
		/** Rosin-Rammler for small droplets, lognormal for large ones: FDS's default. */
		ROSIN_RAMMLER_LOGNORMAL,
		/** Rosin-Rammler (DISTRIBUTION='ROSIN-RAMMLER'). */
		ROSIN_RAMMLER,
		/** Lognormal (DISTRIBUTION='LOGNORMAL'). */
		LOGNORMAL
	}

	/** FDS's width of the Rosin-Rammler distribution (GAMMA_D). */
	private static final double DEF_GAMMA_D = 2.4;

	private final Type d_type;
	private Output d_output;
	private Color d_color;
	private ExSpec d_species;
	private Surface d_surface;
	private Distribution d_distribution = Distribution.ROSIN_RAMMLER_LOGNORMAL;
	/**
	 * 500e-6 is the 500 µm of the constructor's comment. setDistribution requires a diameter
	 * compatible with this one's unit.
	 */
	private UnitDouble d_diameter = SIUS.newud(500e-6, 0);
	private double d_gammaD = DEF_GAMMA_D;
	/**
	 * Null leaves SIUS_D to FDS, which takes it from GAMMA_D.
	 */
	private Double d_sigmaD;
	private UnitDouble d_initialTemp;
	/** Never null: EMPTY or the props. */
	private CustomFDSProps d_customFDSProps = CustomFDSProps.EMPTY;

	/**
	 * A particle of FDS's size distribution, median diameter 500 &micro;m,
	 * starting at the ambient temperature; a liquid one needs its species, a
	 * solid one its surface.
	 *
	 * @param output how the particles are written
	 * @param color the color Smokeview draws the particles in (COLOR, RGB);
	 *        null for FDS's
	 */
	public Particle(String name, Type type, Output output, Color color) {
		super(name);
		// The type is final, and the output is never null afterwards because setOutput rejects
		// null as well.
		if (type == null || output == null)
			throw new IllegalArgumentException("A particle needs a type and its output");
		d_type = type;
		d_output = output;
		d_color = color;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Keeps the rule that the props are never null, for a stream that gives null for the
		// field.
		in.defaultReadObject();
		if (d_customFDSProps == null)
			d_customFDSProps = CustomFDSProps.EMPTY;
	}

	@Override
	public Particle clone() {
		return (Particle) super.clone();
	}

	/** Equal to a particle of the same name and properties. */
	@Override
	public boolean equals(Object o) {
		// The cast below relies on super.equals returning false for anything that is not a
		// Particle.
		if (!super.equals(o))
			return false;
		Particle other = (Particle) o;
		return d_type == other.d_type && d_output.equals(other.d_output) && theUtil.equal(d_color, other.d_color)
				&& theUtil.equal(d_species, other.d_species) && theUtil.equal(d_surface, other.d_surface)
				&& d_distribution == other.d_distribution && d_diameter.equals(other.d_diameter)
				&& Double.compare(d_gammaD, other.d_gammaD) == 0 && theUtil.equal(d_sigmaD, other.d_sigmaD)
				&& theUtil.equal(d_initialTemp, other.d_initialTemp)
				&& d_customFDSProps.equals(other.d_customFDSProps);
	}

	@Override
	public int hashCode() {
		// Equal particles also pass super.equals, so the superclass's hash stays consistent with
		// this equals.
		return super.hashCode();
	}

	/** What the particles are. */
	public Type getType() {
		return d_type;
	}

	/** Whether the particles are massless tracers (MASSLESS). */
	public boolean isMassless() {
		// Massless exactly when the type is TRACER; liquid and solid particles have mass.
		return d_type == Type.TRACER;
	}

	/** SAMPLING_FACTOR and AGE. */
	public Output getOutput() {
		return d_output;
	}

	public void setOutput(Output output) {
		if (output == null)
			throw new IllegalArgumentException("A particle needs its output");
		d_output = output;
		changedEvt();
	}

	/** The color Smokeview draws the particles in (COLOR, RGB); null for FDS's. */
	public Color getColor() {
		return d_color;
	}

	public void setColor(Color color) {
		d_color = color;
		changedEvt();
	}

	/** The species of a liquid's droplets (SPEC_ID); null when not given. */
	public ExSpec getSpecies() {
		return d_species;
	}

	public void setSpecies(ExSpec species) {
		d_species = species;
		changedEvt();
	}

	/** The surface of solid particles (SURF_ID); null when not given. */
	public Surface getSurface() {
		return d_surface;
	}

	public void setSurface(Surface surface) {
		d_surface = surface;
		changedEvt();
	}

	/** The distribution of the droplets' sizes (DISTRIBUTION, MONODISPERSE). */
	public Distribution getDistribution() {
		return d_distribution;
	}

	/** The median volumetric diameter of the droplets (DIAMETER). */
	public UnitDouble getDiameter() {
		return d_diameter;
	}

	/** The width of the Rosin-Rammler distribution (GAMMA_D, default 2.4). */
	public double getGammaD() {
		return d_gammaD;
	}

	/** The width of the lognormal distribution (SIGMA_D); null for FDS's, from GAMMA_D. */
	public Double getSigmaD() {
		return d_sigmaD;
	}

	/**
	 * Sets the size distribution of the droplets.
	 *
	 * @param diameter the median volumetric diameter (DIAMETER)
	 * @param gammaD GAMMA_D
	 * @param sigmaD SIGMA_D; null for FDS's
	 */
	public void setDistribution(Distribution distribution, UnitDouble diameter, double gammaD, Double sigmaD) {
		// The diameter's unit must be compatible with that of SIUS unit type 0, the same type as
		// the default diameter. gammaD and sigmaD are stored as given.
		if (distribution == null || diameter == null || !diameter.isCompatible(SIUS.newud(0, 0).getUnit()))
			throw new IllegalArgumentException("A distribution needs a diameter");
		// All four change together, and a single changedEvt follows.
		d_distribution = distribution;
		d_diameter = diameter;
		d_gammaD = gammaD;
		d_sigmaD = sigmaD;
		changedEvt();
	}

	/** The temperature the particles are inserted at (INITIAL_TEMPERATURE); null for the ambient temperature. */
	public UnitDouble getInitialTemp() {
		return d_initialTemp;
	}

	public void setInitialTemp(UnitDouble t) {
		d_initialTemp = t;
		changedEvt();
	}

	//
	// Custom FDS props
	//

	@Override
	public void getCustomFDSTypes(Collection<String> types) {
		types.add("PART");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String type) {
		// One set of props serves every type: PART is the only type this object reports.
		return d_customFDSProps;
	}

	@Override
	public void setCustomFDSProps(String type, CustomFDSProps props) {
		// Null becomes EMPTY, so the field is never null.
		d_customFDSProps = props == null ? CustomFDSProps.EMPTY : props;
		changedEvt();
	}

	//
	// Dependencies: the species and the surface, which can only be replaced
	//

	@Override
	public void takeDepSnapshot(DepList list) {
		// Both are REQUIRED: per the section comment, a species or surface can be replaced but not
		// dropped.
		list.add(DLink.REQUIRED, d_species);
		list.add(DLink.REQUIRED, d_surface);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates) {
		// The null check keeps a null dep from matching an unset species or surface. The
		// candidates are then limited to the same kind of object.
		if (dep != null && dep == d_species)
			candidates.removeIf(c -> !(c instanceof ExSpec));
		else if (dep != null && dep == d_surface)
			candidates.removeIf(c -> !(c instanceof Surface));
	}

	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement) {
		// The species is checked first, so one object used as both species and surface is only
		// replaced as the species.
		if (dep != null && dep == d_species) {
			return new AReplaceRefTask<ExSpec>(dep, replacement) {
				@Override
				protected void set(ExSpec value) {
					setSpecies(value);
				}
			};
		}
		if (dep != null && dep == d_surface) {
			return new AReplaceRefTask<Surface>(dep, replacement) {
				@Override
				protected void set(Surface value) {
					setSurface(value);
				}
			};
		}
		// Not this particle's species or surface: there is nothing to replace.
		return EmptyTask.INSTANCE;
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events) {
		// No value is derived from the species or the surface, so their changes need no update.
		return EmptyTask.INSTANCE;
	}
}
