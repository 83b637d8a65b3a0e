package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.evac.Pers;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.FractionalRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * The parameters of the simulation that FDS reads from its one-of-a-kind
 * records: the job's title (HEAD), the times (TIME), the calculation options,
 * the environment and the defaults of objects (MISC), the output files (DUMP),
 * the radiation transport (RADI) and the wind (WIND). A model has one; it is
 * not in a group, so the model is set as its domain.
 * <p>
 * Each part holds the values of its parameters, in SI units. A value that FDS
 * works out itself when it isn't given (the initial time step, the output
 * intervals derived from NFRAMES, ...) is null until the user sets it; the
 * others start at FDS's defaults.
 */
public class SimParams extends APyroObject implements ICustomFDSPropsContainer, IDirectDependent {
	private static final long serialVersionUID = 1L;

	/** The record types whose parameters EltaBex doesn't edit are kept for. */
	private static final String[] CUSTOM_TYPES = { "TIME", "MISC", "DUMP", "RADI", "PRES", "WIND" };

	private String d_jobTitle = "";
	private Time d_time = new Time();
	private Calculations d_calculations = new Calculations();
	private Environment d_environment = new Environment();
	private Particles d_particles = new Particles();
	private Misc d_misc;
	private RadiationTransport d_radiation = new RadiationTransport();
	private FileOutput d_fileOutput = new FileOutput();
	private Wind d_wind = new Wind();
	private OpenMp d_openMp = new OpenMp();
	/** The ID of the PERS record of FDS+Evac's global person parameters. */
	private static final String PERS_GLOBALS = "GLOBAL";
	/** The global parameters of FDS+Evac's persons (older models). */
	private Pers d_persGlobals = new Pers(PERS_GLOBALS);
	/**
	 * Keeps the record types in the order they first got custom props.
	 */
	private Map<String, CustomFDSProps> d_customFDSProps = new LinkedHashMap<String, CustomFDSProps>();

	/**
	 * Transient: after deserialization the domain and the model are null until setDomain is called
	 * again.
	 */
	private transient Object d_domain;
	/** The model whose objects the parameters refer to, when attached to one. */
	private transient PyroMod d_model;

	/**
	 * Parameters at FDS's defaults.
	 *
	 * @param surfMgr the surfaces of the model: its INERT surface is the default
	 *        surface of obstructions
	 */
	public SimParams(SurfaceManager surfMgr) {
		// Misc is the only part that needs the model to be built; the other parts start at FDS's
		// defaults on their own.
		d_misc = new Misc(surfMgr.get(PredefSurf.INERT));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Field initializers don't run when an object is read back, so a stream without these
		// fields leaves them null. The rest of the class reads both with no null check, so they
		// are filled in here, after the default read.
		in.defaultReadObject();
		if (d_customFDSProps == null)
			d_customFDSProps = new LinkedHashMap<String, CustomFDSProps>();
		if (d_openMp == null)
			d_openMp = new OpenMp();
	}

	/** The global parameters of FDS+Evac's persons (older models). */
	public Pers getPersGlobals() {
		return d_persGlobals;
	}

	/** Forgets the global parameters of FDS+Evac's persons. */
	public void clearPers() {
		// A new, empty set of globals with the GLOBAL ID replaces the old one.
		d_persGlobals = new Pers(PERS_GLOBALS);
	}

	/** The model the parameters belong to (they are in no group). */
	@Override
	public Object getDomain() {
		// A parent's domain wins over the one set here, so setDomain only matters while the
		// parameters have no parent.
		return getParent() == null ? d_domain : getParent().getDomain();
	}

	/** Makes these the parameters of the model. */
	public void setDomain(Object domain) {
		setDomain(domain, domain instanceof PyroMod ? (PyroMod) domain : null);
	}

	/**
	 * Attaches the parameters (e.g. a copy being edited, rendered as the
	 * model's records) or detaches them (nulls).
	 *
	 * @param domain what {@link #getDomain()} answers
	 * @param model the model whose objects (surfaces, species) the parameters
	 *        refer to, whose references are replaced when those objects are
	 */
	public void setDomain(Object domain, PyroMod model) {
		d_domain = domain;
		d_model = model;
	}

	/** A copy of all the parameters, referring to the same model objects. */
	@Override
	public SimParams clone() {
		SimParams copy = (SimParams) super.clone();
		// The copy starts detached: it answers no domain (unless it gets a parent) until setDomain
		// is called on it.
		copy.d_domain = null;
		// Each part is cloned so that editing the copy leaves the original's values alone. The
		// custom props map is copied too, but the CustomFDSProps in it are shared.
		copy.d_time = d_time.clone();
		copy.d_calculations = d_calculations.clone();
		copy.d_environment = d_environment.clone();
		copy.d_particles = d_particles.clone();
		copy.d_misc = d_misc.clone();
		copy.d_radiation = d_radiation.clone();
		copy.d_fileOutput = d_fileOutput.clone();
		copy.d_wind = d_wind.clone();
		copy.d_openMp = d_openMp.clone();
		copy.d_customFDSProps = new LinkedHashMap<String, CustomFDSProps>(d_customFDSProps);
		return copy;
	}

	//
	// HEAD
	//

	/** The title of the job (HEAD TITLE); never null. */
	public String getJobTitle() {
		return d_jobTitle;
	}

	public void setJobTitle(String title) {
		// Null is stored as "" so that the title is never null.
		d_jobTitle = title == null ? "" : title;
		changedEvt();
	}

	//
	// The parts
	//

	public Time getTime() {
		return d_time;
	}

	/** The OpenMP settings of FDS's runs. */
	public OpenMp getOpenMp() {
		return d_openMp;
	}

	public Calculations getCalculations() {
		return d_calculations;
	}

	public Environment getEnvironment() {
		return d_environment;
	}

	public Particles getParticles() {
		return d_particles;
	}

	public Misc getMisc() {
		return d_misc;
	}

	public RadiationTransport getRadiTransport() {
		return d_radiation;
	}

	public FileOutput getFileOutput() {
		return d_fileOutput;
	}

	public Wind getWind() {
		return d_wind;
	}

	//
	// Custom FDS props: one set for each record type
	//

	@Override
	public void getCustomFDSTypes(Collection<String> types) {
		// Adds to the caller's collection and leaves its earlier contents.
		Collections.addAll(types, CUSTOM_TYPES);
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String type) {
		CustomFDSProps props = d_customFDSProps.get(type);
		// Never null: a type without custom props answers EMPTY.
		return props == null ? CustomFDSProps.EMPTY : props;
	}

	@Override
	public void setCustomFDSProps(String type, CustomFDSProps props) {
		// EMPTY and null are never stored; the type is removed instead, so the map holds only
		// types with custom props.
		if (props == null || props.equals(CustomFDSProps.EMPTY))
			d_customFDSProps.remove(type);
		else
			d_customFDSProps.put(type, props);
		changedEvt();
	}

	//
	// Dependencies: the default surface, the surfaces of the evacuation
	// parameters, and the species of the smoke quantity
	//

	@Override
	public void takeDepSnapshot(DepList list) {
		// STRONG link: the default surface is never null, since the constructor sets INERT and
		// setSurfDefault rejects null. Evacuation values that aren't IPyroObjects get no link.
		list.add(DLink.STRONG, d_misc.d_surfDefault);
		for (Object v : d_misc.d_evacProps.values())
			if (v instanceof IPyroObject)
				list.add(DLink.WEAK, v);
		QuantityUtil.takeDepSnapshot(list, DLink.STRONG, d_fileOutput.d_smokeQuantity);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates) {
		if (dep == d_misc.d_surfDefault)
			candidates.removeIf(c -> !(c instanceof Surface));
		else if (d_misc.d_evacProps.containsValue(dep))
			Util.keepIfNullOr(candidates, dep.getClass());
		// Runs whatever the branches above did, so a dependency that is also referred to by the
		// smoke quantity is narrowed by both rules.
		new SmokeReplacer().removeInvalidReplacements(dep, candidates, d_fileOutput.d_smokeQuantity);
	}

	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement) {
		// The default surface is checked first. If the same object is also an evacuation
		// parameter, only the default surface gets a replacement task.
		if (dep == d_misc.d_surfDefault) {
			return new AReplaceRefTask<Surface>(dep, replacement) {
				@Override
				protected void set(Surface value) {
					// A null replacement makes setSurfDefault throw when the task runs.
					d_misc.setSurfDefault(value);
					changedEvt();
				}
			};
		}
		// The first evacuation parameter holding the dependency gets the task. Only the entry's
		// key is read when the task runs, and a null replacement removes the parameter through
		// setEvacProp.
		for (final Map.Entry<String, Object> e : d_misc.d_evacProps.entrySet()) {
			if (e.getValue() == dep) {
				return new AReplaceRefTask<Object>(dep, replacement) {
					@Override
					protected void set(Object value) {
						d_misc.setEvacProp(e.getKey(), value);
						changedEvt();
					}
				};
			}
		}
		// Reached only when the dependency is neither the default surface nor an evacuation
		// parameter; the smoke quantity decides whether there is anything to replace.
		return new SmokeReplacer().taskReplaceDep(dep, replacement, d_fileOutput.d_smokeQuantity);
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events) {
		// A change to a dependency leaves nothing here to update; only its replacement matters.
		return EmptyTask.INSTANCE;
	}

	/**
	 * Made anew for each call, so it uses the model attached at that moment.
	 */
	private class SmokeReplacer extends QuantityReplacer {
		SmokeReplacer() {
			// The model given to setDomain comes first, then the domain when it is a model; with
			// neither, the replacer gets null.
			super(d_model != null ? d_model : getDomain() instanceof PyroMod ? (PyroMod) getDomain() : null);
		}

		@Override
		protected Task taskReplaceQuant(IQuantity ref, IQuantity replacement) {
			return new AReplaceRefTask<IQuantity>(ref, replacement) {
				@Override
				protected void set(IQuantity value) {
					// setSmokeQuantity throws on a quantity that can't be shown as smoke, and null
					// restores FDS's default.
					d_fileOutput.setSmokeQuantity(value);
					changedEvt();
				}
			};
		}
	}

	// =========================================================================
	// The parts
	// =========================================================================

	/** A part: a set of values, copied with the parameters. */
	private abstract static class APart implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;

		@Override
		protected APart clone() {
			try {
				// Cannot fail, since APart implements Cloneable. The copy is shallow, so a part
				// holding a mutable container copies it in its own clone (see Misc).
				return (APart) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The value, or the default when it is null (not given). */
	private static <T> T orDefault(T value, T def) {
		// Setters of values that have a default pass through this, so null resets the value
		// instead of being stored and the getter never answers null. Values FDS works out itself
		// (DT, PATH_LENGTH, the DT_* intervals) are stored as given, null included.
		return value == null ? def : value;
	}

	/**
	 * The times of the simulation (TIME record; DT_HVAC of MISC).
	 */
	public static class Time extends APart {
		private static final long serialVersionUID = 1L;

		private static final UnitDouble DEF_START = SIUS.newud(0, 2);
		private static final UnitDouble DEF_STOP = SIUS.newud(1, 2);
		private static final int DEF_WALL_INCREMENT = 2;

		/** The time steps accepted (DT, DT_HVAC): above 0 s. */
		public static final UnitDoubleVR TIME_STEP_RANGE = UnitDoubleVR.above(SIUS.newud(0, 2), false);
		/** The wall increments accepted: every time step or more. */
		public static final IntVR WALL_INC_RANGE = IntVR.above(1, true);

		private UnitDouble d_start = DEF_START;
		private UnitDouble d_stop = DEF_STOP;
		private UnitDouble d_initTimeStep;
		private UnitDouble d_hvacTimeStep;
		private boolean d_lockTimeStep = false;
		private boolean d_restrictTimeStep = true;
		private int d_wallIncrement = DEF_WALL_INCREMENT;

		/** The evacuation parameters of FDS+Evac (older models), by FDS name. */
		private Map<String, Object> d_evacProps = initEvacProps();

		public Time() {
		}

		/** No evacuation parameters: FDS+Evac's defaults. */
		public static Map<String, Object> initEvacProps() {
			return new LinkedHashMap<String, Object>();
		}

		/** The value of an evacuation parameter (e.g. EVAC_DT_FLOWFIELD), or null when not set. */
		public Object getEvacProp(String name) {
			return d_evacProps.get(name);
		}

		public void setEvacProps(Map<String, Object> props) {
			// Copied so that later changes to the caller's map don't reach these parameters.
			d_evacProps = new LinkedHashMap<String, Object>(props);
		}

		/** The time the simulation starts at (T_BEGIN, default 0 s). */
		public UnitDouble getStartTime() {
			return d_start;
		}

		public void setStartTime(UnitDouble start) {
			d_start = orDefault(start, DEF_START);
		}

		/** The time the simulation ends at (T_END, default 1 s). */
		public UnitDouble getStopTime() {
			return d_stop;
		}

		public void setStopTime(UnitDouble stop) {
			d_stop = orDefault(stop, DEF_STOP);
		}

		/** The initial time step (DT); null when FDS works it out from the mesh. */
		public UnitDouble getInitTimeStep() {
			return d_initTimeStep;
		}

		public void setInitTimeStep(UnitDouble dt) {
			d_initTimeStep = dt;
		}

		/** The time step of the HVAC solver (MISC DT_HVAC); null for the flow's. */
		public UnitDouble getHvacTimeStep() {
			return d_hvacTimeStep;
		}

		public void setHvacTimeStep(UnitDouble dt) {
			d_hvacTimeStep = dt;
		}

		/**
		 * @param lock whether the time step stays at DT (LOCK_TIME_STEP)
		 * @param restrict whether the time step may not grow above DT
		 *        (RESTRICT_TIME_STEP)
		 */
		public void setTimeStepLocks(boolean lock, boolean restrict) {
			d_lockTimeStep = lock;
			d_restrictTimeStep = restrict;
		}

		/** LOCK_TIME_STEP (default false). */
		public boolean lockTimeSteps() {
			return d_lockTimeStep;
		}

		/** RESTRICT_TIME_STEP (default true). */
		public boolean restrictTimeSteps() {
			return d_restrictTimeStep;
		}

		/** Every how many time steps the wall temperatures are updated (WALL_INCREMENT, default 2). */
		public int getWallIncrement() {
			return d_wallIncrement;
		}

		public void setWallIncrement(Integer inc) {
			// Null resets to 2.
			d_wallIncrement = orDefault(inc, DEF_WALL_INCREMENT);
		}

		@Override
		public Time clone() {
			return (Time) super.clone();
		}
	}

	/**
	 * The OpenMP settings FDS is run with: the threads of a serial run and of
	 * each process of a parallel (MPI) run (OMP_NUM_THREADS), and the stack
	 * size of each thread (OMP_STACKSIZE). A setting is passed to FDS only
	 * when its flag is set; otherwise FDS takes OpenMP's default.
	 */
	public static class OpenMp extends APart {
		private static final long serialVersionUID = 1L;

		private boolean d_numThreadsFlag = false;
		/**
		 * Kept as text, not parsed here; it is passed to FDS only while its flag is set.
		 */
		private String d_numThreads = "1";
		private boolean d_numThreadsMPIFlag = false;
		private String d_numThreadsMPI = "1";
		private boolean d_stacksizeFlag = false;
		private String d_stacksize = "16M";

		public boolean getOmpNumThreadsFlag() {
			return d_numThreadsFlag;
		}

		/** OMP_NUM_THREADS of a serial run. */
		public String getOmpNumThreads() {
			return d_numThreads;
		}

		public boolean getOmpNumThreadsMPIFlag() {
			return d_numThreadsMPIFlag;
		}

		/** OMP_NUM_THREADS of each process of a parallel run. */
		public String getOmpNumThreadsMPI() {
			return d_numThreadsMPI;
		}

		public boolean getOmpStacksizeFlag() {
			return d_stacksizeFlag;
		}

		/** OMP_STACKSIZE, e.g. 16M. */
		public String getOmpStacksize() {
			return d_stacksize;
		}

		@Override
		public OpenMp clone() {
			return (OpenMp) super.clone();
		}
	}

	/**
	 * The options of the flow solver (MISC record).
	 */
	public static class Calculations extends APart {
		private static final long serialVersionUID = 1L;

		/** The Smagorinsky constants accepted: above 0. */
		public static final DoubleVR CSMAG_RANGE = DoubleVR.above(0, false);
		/** The turbulent Schmidt numbers accepted: above 0. */
		public static final DoubleVR SC_RANGE = DoubleVR.above(0, false);
		/** The turbulent Prandtl numbers accepted: above 0. */
		public static final DoubleVR PR_RANGE = DoubleVR.above(0, false);

		private boolean d_baroclinic = true;
		private double d_cflMin = 0.8;
		private double d_cflMax = 1.0;
		private double d_vnMin = 0.8;
		private double d_vnMax = 1.0;
		private double d_csmag = 0.2;
		private boolean d_dns = false;
		private double d_prandtl = 0.5;
		private double d_schmidt = 0.5;
		private double d_initUnmixedFraction = 1.0;

		public Calculations() {
		}

		/** Whether the baroclinic torque is corrected for (BAROCLINIC, default true). */
		public boolean isCorrectBaroclinicTorque() {
			return d_baroclinic;
		}

		public void setCorrectBaroclinicTorque(Boolean correct) {
			d_baroclinic = orDefault(correct, Boolean.TRUE);
		}

		/** The bounds of the CFL number: {CFL_MIN, CFL_MAX} (default 0.8, 1.0). */
		public double[] getCflRange() {
			// A new array each call, {0.8, 1.0} by default; writing to it changes nothing here.
			return new double[] { d_cflMin, d_cflMax };
		}

		/** Sets the bounds of the CFL number; a null bound gets its default. */
		public void setCflRange(Double min, Double max) {
			// Each bound resets on its own: setCflRange(0.5, null) gives {0.5, 1.0}.
			d_cflMin = orDefault(min, 0.8);
			d_cflMax = orDefault(max, 1.0);
		}

		/** The bounds of the Von Neumann number: {VN_MIN, VN_MAX} (default 0.8, 1.0). */
		public double[] getVnRange() {
			return new double[] { d_vnMin, d_vnMax };
		}

		/** Sets the bounds of the Von Neumann number; a null bound gets its default. */
		public void setVnRange(Double min, Double max) {
			// Like setCflRange: setVnRange(null, 2.0) gives {0.8, 2.0}.
			d_vnMin = orDefault(min, 0.8);
			d_vnMax = orDefault(max, 1.0);
		}

		/** The Smagorinsky constant (C_SMAGORINSKY, default 0.2). */
		public double getCsmag() {
			return d_csmag;
		}

		public void setCsmag(Double csmag) {
			d_csmag = orDefault(csmag, 0.2);
		}

		/** Whether the flow is solved as a direct numerical simulation (DNS, default false). */
		public boolean calcDNS() {
			return d_dns;
		}

		public void setCalcDNS(Boolean dns) {
			d_dns = orDefault(dns, Boolean.FALSE);
		}

		/** The turbulent Prandtl number (PR, default 0.5). */
		public double getPrandtlNum() {
			return d_prandtl;
		}

		public void setPrandtlNum(Double pr) {
			d_prandtl = orDefault(pr, 0.5);
		}

		/** The turbulent Schmidt number (SC, default 0.5). */
		public double getSchmidtNum() {
			return d_schmidt;
		}

		public void setSchmidtNum(Double sc) {
			d_schmidt = orDefault(sc, 0.5);
		}

		/** The fraction of each cell's fuel unmixed at the start (INITIAL_UNMIXED_FRACTION, default 1). */
		public double getInitUnmixedFraction() {
			return d_initUnmixedFraction;
		}

		public void setInitUnmixedFraction(Double fraction) {
			d_initUnmixedFraction = orDefault(fraction, 1.0);
		}

		@Override
		public Calculations clone() {
			return (Calculations) super.clone();
		}
	}

	/**
	 * The ambient conditions (MISC record).
	 */
	public static class Environment extends APart {
		private static final long serialVersionUID = 1L;

		private static final UnitDouble DEF_GROUND_LEVEL = SIUS.newud(0, 0);
		private static final UnitDouble DEF_HUMIDITY = SIUS.newud(40, 64);
		private static final UnitDouble DEF_PRESSURE = SIUS.newud(101325, 39);
		private static final UnitDouble DEF_TEMPERATURE = SIUS.newud(20, 1);
		private static final UnitDouble DEF_MAX_VISIBILITY = SIUS.newud(30, 0);
		private static final double DEF_VISIBILITY_FACTOR = 3;

		/** The ambient temperatures accepted: above absolute zero. */
		public static final UnitDoubleVR TEMPERATURE_RANGE = UnitDoubleVR.above(SIUS.newud(-273.15, 1), false);
		/** The ambient pressures accepted: above 0 Pa. */
		public static final UnitDoubleVR AMBIENT_PRESSURE_RANGE = UnitDoubleVR.above(SIUS.newud(0, 39), false);
		/** The relative humidities accepted: 0 to 100 %. */
		public static final UnitDoubleVR RELATIVE_HUMIDITY_RANGE = UnitDoubleVR.from(DoubleVR.between(0, 100, true, true),
				SIUS.unit(64));

		/**
		 * The kinds of value of a component of gravity: FDS's default, a
		 * constant acceleration (GVEC), or a ramp of the acceleration over
		 * time (RAMP_GX, ...).
		 */
		public static final VariantProfile GRAVX_PROFILE = gravityProfile(0);
		public static final VariantProfile GRAVY_PROFILE = gravityProfile(0);
		/**
		 * Only the starting constant differs: Z offers -9.81 (downward gravity) and X and Y offer
		 * 0.
		 */
		public static final VariantProfile GRAVZ_PROFILE = gravityProfile(-9.81);

		private static VariantProfile gravityProfile(double constant) {
			return new VariantProfile(new DefaultProfile(Intl.intl("Default")),
					new ConstProfile(Intl.intl("Constant"), 6, SIUS.newud(constant, 6)),
					new DefRampProfile(Intl.intl("Custom"), 6, DefRampProfile.Input.TIME));
		}

		/** The components of gravity (GVEC, or RAMP_GX/GY/GZ); default (0, 0, -9.81) m/s&sup2;. */
		private Variant d_gravX = Variant.def();
		private Variant d_gravY = Variant.def();
		private Variant d_gravZ = Variant.def();
		private UnitDouble d_groundLevel = DEF_GROUND_LEVEL;
		private UnitDouble d_humidity = DEF_HUMIDITY;
		private UnitDouble d_pressure = DEF_PRESSURE;
		private UnitDouble d_temperature = DEF_TEMPERATURE;
		private UnitDouble d_massFracO2;
		private UnitDouble d_massFracCO2;
		private UnitDouble d_maxVisibility = DEF_MAX_VISIBILITY;
		private double d_visibilityFactor = DEF_VISIBILITY_FACTOR;

		public Environment() {
		}

		/**
		 * Sets the components of gravity: each a constant (GVEC), a ramp of
		 * the acceleration over time (RAMP_GX, ...), a constant scaled by a
		 * ramp, or FDS's default.
		 */
		public void setGravityAccel(Variant x, Variant y, Variant z) {
			// A null component becomes Variant.def(), FDS's default for that component, so the
			// getters never answer null.
			d_gravX = orDefault(x, Variant.def());
			d_gravY = orDefault(y, Variant.def());
			d_gravZ = orDefault(z, Variant.def());
		}

		public Variant getGravityX() {
			return d_gravX;
		}

		public Variant getGravityY() {
			return d_gravY;
		}

		public Variant getGravityZ() {
			return d_gravZ;
		}

		/** The height of the ground (GROUND_LEVEL, default 0 m). */
		public UnitDouble getGroundLevel() {
			return d_groundLevel;
		}

		public void setGroundLevel(UnitDouble z) {
			d_groundLevel = orDefault(z, DEF_GROUND_LEVEL);
		}

		/** The relative humidity (HUMIDITY, default 40 %). */
		public UnitDouble getRelHumidity() {
			return d_humidity;
		}

		public void setRelHumidity(UnitDouble humidity) {
			d_humidity = orDefault(humidity, DEF_HUMIDITY);
		}

		/** The ambient pressure (P_INF, default 101325 Pa). */
		public UnitDouble getAmbPressure() {
			return d_pressure;
		}

		public void setAmbPressure(UnitDouble p) {
			d_pressure = orDefault(p, DEF_PRESSURE);
		}

		/** The ambient temperature (TMPA, default 20 &deg;C). */
		public UnitDouble getAmbTemp() {
			return d_temperature;
		}

		public void setAmbTemp(UnitDouble t) {
			d_temperature = orDefault(t, DEF_TEMPERATURE);
		}

		/** The ambient mass fraction of oxygen (Y_O2_INFTY); null for FDS's air. */
		public UnitDouble getAmbMFO2() {
			return d_massFracO2;
		}

		public void setAmbMFO2(UnitDouble y) {
			d_massFracO2 = y;
		}

		/** The ambient mass fraction of carbon dioxide (Y_CO2_INFTY); null for FDS's air. */
		public UnitDouble getAmbMFCO2() {
			return d_massFracCO2;
		}

		public void setAmbMFCO2(UnitDouble y) {
			d_massFracCO2 = y;
		}

		/** The greatest visibility shown (MAXIMUM_VISIBILITY, default 30 m). */
		public UnitDouble getMaxVisibility() {
			return d_maxVisibility;
		}

		public void setMaxVisibility(UnitDouble v) {
			d_maxVisibility = orDefault(v, DEF_MAX_VISIBILITY);
		}

		/** The visibility factor: 3 for reflecting signs, 8 for lit ones (VISIBILITY_FACTOR, default 3). */
		public double getVisibilityFactor() {
			return d_visibilityFactor;
		}

		public void setVisibilityFactor(Double factor) {
			d_visibilityFactor = orDefault(factor, DEF_VISIBILITY_FACTOR);
		}

		@Override
		public Environment clone() {
			return (Environment) super.clone();
		}
	}

	/**
	 * The options of Lagrangian particles (MISC and DUMP records).
	 */
	public static class Particles extends APart {
		private static final long serialVersionUID = 1L;

		private static final int DEF_MAX_PARTICLES = 1000000;

		/** The numbers of particles per mesh accepted: 1 or more. */
		public static final IntVR MAX_PARTICLES_PER_MESH = IntVR.above(1, true);

		private boolean d_porousFloor = true;
		private boolean d_allowUndersideDroplets = false;
		private int d_maxParticlesPerMesh = DEF_MAX_PARTICLES;

		public Particles() {
		}

		/** Whether particles reaching the floor are removed (POROUS_FLOOR, default true). */
		public boolean isPourousFloor() {
			return d_porousFloor;
		}

		public void setPourousFloor(Boolean porous) {
			d_porousFloor = orDefault(porous, Boolean.TRUE);
		}

		/** Whether droplets may cling to the underside of obstructions (ALLOW_UNDERSIDE_PARTICLES, default false). */
		public boolean getAllowUndersideDroplets() {
			return d_allowUndersideDroplets;
		}

		public void setAllowUndersideDroplets(Boolean allow) {
			d_allowUndersideDroplets = orDefault(allow, Boolean.FALSE);
		}

		/** The most particles a mesh holds (DUMP MAXIMUM_PARTICLES, default 1000000). */
		public int getMaxParticlesPerMesh() {
			return d_maxParticlesPerMesh;
		}

		public void setMaxParticlesPerMesh(Integer max) {
			// Null resets to 1000000.
			d_maxParticlesPerMesh = orDefault(max, DEF_MAX_PARTICLES);
		}

		@Override
		public Particles clone() {
			return (Particles) super.clone();
		}
	}

	/**
	 * The defaults of objects and other parameters of the MISC record: the
	 * surface of obstructions without one, the origin of textures, the
	 * evacuation parameters, and whether the next run resumes from the
	 * restart files (RESTART).
	 */
	public static class Misc extends APart {
		private static final long serialVersionUID = 1L;

		private Surface d_surfDefault;
		private UnitPoint3D d_textureOrigin = new UnitPoint3D(new Point3d(0, 0, 0), SI.METER);
		private Map<String, Object> d_evacProps = new LinkedHashMap<String, Object>();
		private boolean d_resume;

		/** @param surfDefault the surface of obstructions without one */
		Misc(Surface surfDefault) {
			d_surfDefault = surfDefault;
		}

		/** The surface of obstructions and vents given none (the INERT surface unless changed). */
		public Surface getSurfDefault() {
			return d_surfDefault;
		}

		public void setSurfDefault(Surface surf) {
			// The default surface is a STRONG dependency and is handed out without null checks, so
			// null is refused here.
			if (surf == null)
				throw new IllegalArgumentException("The default surface cannot be null");
			d_surfDefault = surf;
		}

		/** The point textures are laid from (TEXTURE_ORIGIN, default the origin). */
		public UnitPoint3D getTextureOrigin() {
			return d_textureOrigin;
		}

		public void setTextureOrigin(UnitPoint3D origin) {
			// Null resets to the origin in metres, with a new point each time.
			d_textureOrigin = origin == null ? new UnitPoint3D(new Point3d(0, 0, 0), SI.METER) : origin;
		}

		/**
		 * The value of an evacuation parameter of FDS+Evac (e.g.
		 * EVAC_SURF_DEFAULT, a surface), or null when not set.
		 */
		public Object getEvacProp(String name) {
			return d_evacProps.get(name);
		}

		/** Forgets the evacuation parameters: FDS+Evac's defaults hold. */
		public void initEvacProps(SurfaceManager surfMgr) {
			d_evacProps = new LinkedHashMap<String, Object>();
		}

		/** Sets an evacuation parameter; null removes it. */
		public void setEvacProp(String name, Object value) {
			if (value == null)
				d_evacProps.remove(name);
			else
				d_evacProps.put(name, value);
		}

		/**
		 * Whether the FDS input being written resumes the simulation
		 * (RESTART); the request holds for that one input only, so it is
		 * cleared.
		 */
		public boolean getAndClearResume() {
			// Read once: after this call the flag is false, so only the first input written after
			// a request resumes.
			boolean resume = d_resume;
			d_resume = false;
			return resume;
		}

		@Override
		public Misc clone() {
			Misc copy = (Misc) super.clone();
			// The evacuation map is copied so that setEvacProp on the copy doesn't reach the
			// original. The values themselves are shared.
			copy.d_evacProps = new LinkedHashMap<String, Object>(d_evacProps);
			return copy;
		}
	}

	/**
	 * The options of the radiation transport (RADI record).
	 */
	public static class RadiationTransport extends APart {
		private static final long serialVersionUID = 1L;

		/** The unit of absorption coefficients: 1/m. */
		private static final Unit PER_METER = Unit.ONE.divide(SI.METER);
		/**
		 * Zero in 1/m, KAPPA0's default.
		 */
		private static final UnitDouble DEF_KAPPA0 = new UnitDouble(0, PER_METER);
		private static final UnitDouble DEF_RADTMP = SIUS.newud(900, 1);

		/** The radiation time step increments accepted: every time step or more. */
		public static final IntVR TIME_STEP_RANGE = IntVR.above(1, true);
		/** The numbers of (solid or polar) angles accepted: 1 or more. */
		public static final IntVR ANGLE_NUM_RANGE = IntVR.above(1, true);
		/** The angle increments accepted: every angle or more. */
		public static final IntVR ANGLE_INCREMENT_RANGE = IntVR.above(1, true);
		/** The radiative source temperatures accepted: above absolute zero. */
		public static final UnitDoubleVR TEMPERATURE_RANGE = UnitDoubleVR.above(SIUS.newud(-273.15, 1), false);

		private boolean d_radiationOn = true;
		private int d_angleIncrement = 5;
		private UnitDouble d_kappa0 = DEF_KAPPA0;
		private int d_numPolarAngles = 15;
		private int d_numSolidAngles = 100;
		private UnitDouble d_pathLength;
		private UnitDouble d_radTemp = DEF_RADTMP;
		private int d_timeStepInc = 3;
		private boolean d_wideBand = false;
		/** The radiative fraction of older models (RADIATIVE_FRACTION, now a REAC parameter). */
		private double d_radiativeLossFraction = 0.35;

		public RadiationTransport() {
		}

		/** The radiative fraction of older models (now a REAC parameter). */
		public double getRadiativeLossFraction() {
			return d_radiativeLossFraction;
		}

		/** Whether radiation is computed (RADIATION, default true). */
		public boolean isRadiationOn() {
			return d_radiationOn;
		}

		public void setRadiationOn(Boolean on) {
			d_radiationOn = orDefault(on, Boolean.TRUE);
		}

		/** Every how many angles the intensities are updated (ANGLE_INCREMENT, default 5). */
		public int getAngleIncrement() {
			return d_angleIncrement;
		}

		public void setAngleIncrement(Integer inc) {
			d_angleIncrement = orDefault(inc, 5);
		}

		/** The constant absorption coefficient of the gas (KAPPA0, default 0 1/m). */
		public UnitDouble getConstAbsorptionCoef() {
			return d_kappa0;
		}

		public void setConstAbsorptionCoef(UnitDouble kappa) {
			d_kappa0 = orDefault(kappa, DEF_KAPPA0);
		}

		/** The number of angles of the Mie scattering calculation (NMIEANG, default 15). */
		public int getNumPolarAngles() {
			return d_numPolarAngles;
		}

		public void setNumPolarAngles(Integer n) {
			d_numPolarAngles = orDefault(n, 15);
		}

		/** The number of solid angles (NUMBER_RADIATION_ANGLES, default 100). */
		public int getNumSolidAngles() {
			return d_numSolidAngles;
		}

		public void setNumSolidAngles(Integer n) {
			d_numSolidAngles = orDefault(n, 100);
		}

		/** The path length of the absorption calculation (PATH_LENGTH); null for FDS's, from the mesh. */
		public UnitDouble getRadCalcPathLen() {
			return d_pathLength;
		}

		public void setRadCalcPathLen(UnitDouble length) {
			d_pathLength = length;
		}

		/** The assumed temperature of the radiating flames (RADTMP, default 900 &deg;C). */
		public UnitDouble getAssumedRadSourceTemp() {
			return d_radTemp;
		}

		public void setAssumedRadSourceTemp(UnitDouble t) {
			d_radTemp = orDefault(t, DEF_RADTMP);
		}

		/** Every how many time steps the radiation is updated (TIME_STEP_INCREMENT, default 3). */
		public int getTimeStepInc() {
			return d_timeStepInc;
		}

		public void setTimeStepInc(Integer inc) {
			d_timeStepInc = orDefault(inc, 3);
		}

		/** Whether the gas is not taken as gray: the wide band model (WIDE_BAND_MODEL, default false). */
		public boolean isNonGrayGasAssumption() {
			return d_wideBand;
		}

		public void setNonGrayGasAssumption(Boolean wideBand) {
			d_wideBand = orDefault(wideBand, Boolean.FALSE);
		}

		@Override
		public RadiationTransport clone() {
			return (RadiationTransport) super.clone();
		}
	}

	/**
	 * The output files (DUMP record). An output interval that is null is
	 * FDS's, worked out from the number of frames (the PLOT3D interval: no
	 * PLOT3D output).
	 */
	public static class FileOutput extends APart {
		private static final long serialVersionUID = 1L;

		private static final int DEF_NFRAMES = 1000;

		/** The numbers of output frames accepted: 1 or more. */
		public static final IntVR NUM_FRAMES_RANGE = IntVR.above(1, true);
		/** The output intervals accepted (DT_BNDF, ...): above 0 s. */
		public static final UnitDoubleVR TIME_RANGE_FILE_OUT = UnitDoubleVR.above(SIUS.newud(0, 2), false);

		private boolean d_suppressDiagnostics = false;
		private boolean d_limitCSVColumns = false;
		private UnitDouble d_dtBndf;
		private UnitDouble d_dtDevc;
		private UnitDouble d_dtHrr;
		private UnitDouble d_dtIsof;
		private UnitDouble d_dtMass;
		private UnitDouble d_dtPart;
		private UnitDouble d_dtPl3d;
		private UnitDouble d_dtProf;
		private UnitDouble d_dtRestart;
		private UnitDouble d_dtSlcf;
		private UnitDouble d_dtSl3d;
		/**
		 * The output intervals left null are worked out from this number of frames.
		 */
		private int d_numFrames = DEF_NFRAMES;
		private boolean d_smoke3d = true;
		private boolean d_massFile = false;
		private IQuantity d_smokeQuantity;

		public FileOutput() {
		}

		/**
		 * Whether a quantity may be shown as 3D smoke (SMOKE3D_QUANTITY): the
		 * density or mass fraction of a species.
		 */
		public static boolean isValidSmokeQuantity(Quantity q) {
			// Identity comparison against the two Quantity constants.
			return q == Quantity.SPEC_DENSITY || q == Quantity.SPEC_MASS_FRACTION;
		}

		/** The quantities that may be shown as 3D smoke (see {@link #isValidSmokeQuantity(Quantity)}). */
		public static Predicate<Quantity> getSmokeQuantityFilter() {
			return FileOutput::isValidSmokeQuantity;
		}

		/** Whether the diagnostics in the output file are left out (SUPPRESS_DIAGNOSTICS, default false). */
		public boolean isSuppressDiagnostics() {
			return d_suppressDiagnostics;
		}

		public void setSuppressDiagnostics(Boolean suppress) {
			d_suppressDiagnostics = orDefault(suppress, Boolean.FALSE);
		}

		/** Whether the columns of the CSV files are limited (COLUMN_DUMP_LIMIT, default false). */
		public boolean isLimitCSVColumns() {
			return d_limitCSVColumns;
		}

		public void setLimitCSVColumns(Boolean limit) {
			d_limitCSVColumns = orDefault(limit, Boolean.FALSE);
		}

		/** DT_BNDF; null for FDS's. */
		public UnitDouble getDtBoundaryFile() {
			return d_dtBndf;
		}

		public void setDtBoundaryFile(UnitDouble dt) {
			d_dtBndf = dt;
		}

		/** DT_DEVC; null for FDS's. */
		public UnitDouble getDtDeviceFiles() {
			return d_dtDevc;
		}

		public void setDtDeviceFiles(UnitDouble dt) {
			d_dtDevc = dt;
		}

		/** DT_HRR; null for FDS's. */
		public UnitDouble getDtHeatReleaseRateFiles() {
			return d_dtHrr;
		}

		public void setDtHeatReleaseRateFiles(UnitDouble dt) {
			d_dtHrr = dt;
		}

		/** DT_ISOF; null for FDS's. */
		public UnitDouble getDtIsofFiles() {
			return d_dtIsof;
		}

		public void setDtIsofFiles(UnitDouble dt) {
			d_dtIsof = dt;
		}

		/** DT_MASS; null for FDS's. */
		public UnitDouble getDtMassFiles() {
			return d_dtMass;
		}

		public void setDtMassFiles(UnitDouble dt) {
			d_dtMass = dt;
		}

		/** DT_PART; null for FDS's. */
		public UnitDouble getDtParticleFiles() {
			return d_dtPart;
		}

		public void setDtParticleFiles(UnitDouble dt) {
			d_dtPart = dt;
		}

		/** DT_PL3D; null for no PLOT3D output. */
		public UnitDouble getDtPlot3dFile() {
			return d_dtPl3d;
		}

		public void setDtPlot3dFile(UnitDouble dt) {
			d_dtPl3d = dt;
		}

		/** DT_PROF; null for FDS's. */
		public UnitDouble getDtProfileDumpInterval() {
			return d_dtProf;
		}

		public void setDtProfileDumpInterval(UnitDouble dt) {
			d_dtProf = dt;
		}

		/** DT_RESTART; null for FDS's. */
		public UnitDouble getDtRestartFile() {
			return d_dtRestart;
		}

		public void setDtRestartFile(UnitDouble dt) {
			d_dtRestart = dt;
		}

		/** DT_SLCF; null for FDS's. */
		public UnitDouble getDtSliceFiles() {
			return d_dtSlcf;
		}

		public void setDtSliceFiles(UnitDouble dt) {
			d_dtSlcf = dt;
		}

		/** DT_SL3D; null for FDS's. */
		public UnitDouble getDtSlice3dFiles() {
			return d_dtSl3d;
		}

		public void setDtSlice3dFiles(UnitDouble dt) {
			d_dtSl3d = dt;
		}

		/** The number of output frames (NFRAMES, default 1000). */
		public int getNumOutputFrames() {
			return d_numFrames;
		}

		public void setNumOutputFrames(Integer n) {
			d_numFrames = orDefault(n, DEF_NFRAMES);
		}

		/** Whether 3D smoke is written (SMOKE3D, default true). */
		public boolean isVisualize3dSmoke() {
			return d_smoke3d;
		}

		public void setVisualize3dSmoke(Boolean smoke) {
			d_smoke3d = orDefault(smoke, Boolean.TRUE);
		}

		/** Whether the masses of the species are written (MASS_FILE, default false). */
		public boolean isWriteSpeciesMassFile() {
			return d_massFile;
		}

		public void setWriteSpeciesMassFile(Boolean write) {
			d_massFile = orDefault(write, Boolean.FALSE);
		}

		/**
		 * The quantity shown as 3D smoke (SMOKE3D_QUANTITY, SMOKE3D_SPEC_ID);
		 * null for FDS's, the soot's mass fraction.
		 */
		public IQuantity getSmokeQuantity() {
			return d_smokeQuantity;
		}

		public void setSmokeQuantity(IQuantity q) {
			// Null is allowed and means FDS's default. Anything else must be a species density or
			// mass fraction, or it is refused before anything is stored.
			if (q != null && !isValidSmokeQuantity(q.get()))
				throw new IllegalArgumentException(q.getDescription() + " cannot be shown as smoke");
			d_smokeQuantity = q;
		}

		@Override
		public FileOutput clone() {
			return (FileOutput) super.clone();
		}
	}

	/**
	 * The wind and the atmosphere (WIND record): a set of properties, each
	 * named by its FDS parameter. The profile of the atmosphere is given by
	 * the Monin-Obukhov length L and the roughness Z_0 (or U_STAR and
	 * THETA_STAR), the wind by a speed and direction or by its components
	 * U0, V0, W0, each of which may vary over time and height by ramps; a
	 * force may drive the flow instead (FORCE_VECTOR).
	 */
	public static class Wind implements IPropertySet, Serializable, Cloneable {
		private static final long serialVersionUID = 1L;

		/** How the initial wind is given. */
		public static enum InitSpeedOptions {
			/** By SPEED and DIRECTION. */
			SPEED,
			/** By the components U0 and V0. */
			UV
		}

		public static final Property<UnitDouble> ZREF = new Property<UnitDouble>("Z_REF", SIUS.newud(2, 0));
		public static final Property<UnitDouble> USTAR = new Property<UnitDouble>("U_STAR", null);
		public static final Property<UnitDouble> THETASTAR = new Property<UnitDouble>("THETA_STAR", null);
		public static final Property<UnitDouble> Z0 = new Property<UnitDouble>("Z_0", SIUS.newud(0.03, 0));
		public static final Property<UnitDouble> L = new Property<UnitDouble>("L", SIUS.newud(0, 0));
		public static final Property<UnitDouble> LAPSE_RATE = new Property<UnitDouble>("LAPSE_RATE", SIUS.newud(0, 5));
		/** The ambient temperature over height, as a fraction of TMPA (RAMP_TMP0_Z). */
		public static final Property<Variant> TMP0Z_RAMP = new Property<Variant>("RAMP_TMP0_Z", Variant.def());
		public static final Property<UnitDouble> GROUND_LEVEL = new Property<UnitDouble>("GROUND_LEVEL", SIUS.newud(0, 0));

		/**
		 * Chooses whether SPEED and DIRECTION or U0 and V0 give the initial wind. The properties
		 * of both choices are kept whichever is chosen.
		 */
		public static final Property<InitSpeedOptions> INITSPEEDOPT = new Property<InitSpeedOptions>("INITSPEEDOPT",
				InitSpeedOptions.SPEED);
		public static final Property<UnitDouble> SPEED = new Property<UnitDouble>("SPEED", SIUS.newud(0, 8));
		public static final Property<Variant> SPEED_RAMP = new Property<Variant>("RAMP_SPEED", Variant.def());
		public static final Property<UnitDouble> DIRECTION = new Property<UnitDouble>("DIRECTION", SIUS.newud(270, 29));
		public static final Property<Variant> DIRECTION_RAMP = new Property<Variant>("RAMP_DIRECTION", Variant.def());

		public static final Property<UnitDouble> U0 = new Property<UnitDouble>("U0", SIUS.newud(0, 8));
		public static final Property<Variant> U0T = new Property<Variant>("RAMP_U0_T", Variant.def());
		public static final Property<Variant> U0Z = new Property<Variant>("RAMP_U0_Z", Variant.def());
		public static final Property<UnitDouble> V0 = new Property<UnitDouble>("V0", SIUS.newud(0, 8));
		public static final Property<Variant> V0T = new Property<Variant>("RAMP_V0_T", Variant.def());
		public static final Property<Variant> V0Z = new Property<Variant>("RAMP_V0_Z", Variant.def());
		public static final Property<UnitDouble> W0 = new Property<UnitDouble>("W0", SIUS.newud(0, 8));
		public static final Property<Variant> W0T = new Property<Variant>("RAMP_W0_T", Variant.def());
		public static final Property<Variant> W0Z = new Property<Variant>("RAMP_W0_Z", Variant.def());

		/** The components of the driving force (FORCE_VECTOR, RAMP_FVX_T, ...). */
		public static final Property<Variant> FORCEX = new Property<Variant>("FORCE_VECTOR_X", Variant.def());
		public static final Property<Variant> FORCEY = new Property<Variant>("FORCE_VECTOR_Y", Variant.def());
		public static final Property<Variant> FORCEZ = new Property<Variant>("FORCE_VECTOR_Z", Variant.def());

		/** The kinds of value of the direction over time: FDS's default (none) or a ramp of the angle. */
		public static final VariantProfile DIRECTION_RAMP_PROFILE = rampProfile(29, DefRampProfile.Input.TIME);
		/** The kinds of value of a speed's change over time: none, or a ramp of fractions of the speed. */
		public static final VariantProfile SPEED_TIME_RAMP_PROFILE = rampProfile(28, DefRampProfile.Input.TIME);
		/** The kinds of value of a speed's change with height: none, or a ramp of fractions of the speed. */
		public static final VariantProfile SPEED_Z_RAMP_PROFILE = rampProfile(28, DefRampProfile.Input.ZPOS);
		/** The kinds of value of the temperature over height: none, or a ramp of fractions of TMPA. */
		public static final VariantProfile TMP0_Z_RAMP_PROFILE = rampProfile(28, DefRampProfile.Input.ZPOS);
		/**
		 * The kinds of value of a component of the driving force: none, a
		 * constant (FORCE_VECTOR), or a constant scaled by a ramp of
		 * fractions over time (RAMP_FVX_T, ...).
		 */
		public static final VariantProfile FORCE_PROFILE = new VariantProfile(
				new DefaultProfile(Intl.intl("Default")),
				new ConstProfile(Intl.intl("Constant"), 92, SIUS.newud(0, 92)),
				new FractionalRampProfile(Intl.intl("Custom"), 92, SIUS.newud(0, 92), 28, DefRampProfile.Input.TIME));

		/**
		 * A ramp profile offers only FDS's default or a custom ramp, with no constant; the unit
		 * type of the ramp's values is passed in.
		 */
		private static VariantProfile rampProfile(int fUnitType, DefRampProfile.Input input) {
			return new VariantProfile(new DefaultProfile(Intl.intl("Default")),
					new DefRampProfile(Intl.intl("Custom"), fUnitType, input));
		}

		/**
		 * Only properties that have been set are keys. Insertion order is kept, so toString lists
		 * them in the order they were first set.
		 */
		private LinkedHashMap<Prop<?>, Object> d_values = new LinkedHashMap<Prop<?>, Object>();

		/** No wind: all properties at FDS's defaults. */
		public Wind() {
		}

		@Override
		public <T> boolean isDefined(Prop<T> key) {
			return d_values.containsKey(key);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T get(Prop<T> key) {
			// An unset property answers its default, so get can't tell unset from set-to-default;
			// isDefined can.
			return d_values.containsKey(key) ? (T) d_values.get(key) : key.getDefault();
		}

		@Override
		public <T> void set(Prop<T> key, T value) {
			// Stores the value even when it equals the default, which makes the property defined.
			d_values.put(key, value);
		}

		/** Whether every property has its default value: there is no wind. */
		public boolean isDefault() {
			// Compares values, so properties set explicitly to their defaults still count as
			// default. equals, by contrast, tells them apart from unset ones.
			for (Map.Entry<Prop<?>, Object> e : d_values.entrySet())
				if (!theUtil.equal(e.getValue(), e.getKey().getDefault()))
					return false;
			return true;
		}

		/** Makes the properties those of the other wind. */
		public void copyVals(Wind other) {
			// Takes a copy of the other's map, so later set or remove on either wind doesn't reach
			// the other; the values are shared.
			d_values = new LinkedHashMap<Prop<?>, Object>(other.d_values);
		}

		/** Sets a property as it is, even one of another unit. */
		public <T> void setNoCheck(Prop<T> key, T value) {
			d_values.put(key, value);
		}

		@Override
		public <T> void remove(Prop<T> key) {
			d_values.remove(key);
		}

		@SuppressWarnings("unchecked")
		@Override
		public Wind clone() {
			try {
				Wind copy = (Wind) super.clone();
				// The map is copied so that set and remove on the copy leave the original alone;
				// the values are shared.
				copy.d_values = (LinkedHashMap<Prop<?>, Object>) d_values.clone();
				return copy;
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}

		/** Equal when the same properties are set to equal values. */
		@Override
		public boolean equals(Object o) {
			return o instanceof Wind && d_values.equals(((Wind) o).d_values);
		}

		@Override
		public int hashCode() {
			// Built from the same map as equals, so equal winds hash alike.
			return d_values.hashCode();
		}

		@Override
		public String toString() {
			List<String> vals = new ArrayList<String>();
			for (Map.Entry<Prop<?>, Object> e : d_values.entrySet())
				vals.add(e.getKey() + "=" + e.getValue());
			// For example "Wind[]" when nothing is set; each set property adds "key=value".
			return "Wind" + vals;
		}
	}
}
