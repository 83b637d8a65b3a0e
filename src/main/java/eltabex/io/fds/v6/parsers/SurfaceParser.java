package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakPath;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceUtil;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.particle.Particle;
import eltabex.domain.variant.Variant;
import eltabex.domain.zones.Zone;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.unitsystem.SIUS;

import thunderheadeng.image.Image;
import thunderheadeng.io.FileSystem;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;

/**
 * Reads the SURF records into the model's surfaces ({@link Surface}, in
 * {@link eltabex.PyroMod#getSurfaceMgr()}).
 * <p>
 * What a surface does is read from its parameters into its description:
 * <ul>
 * <li>its front (a {@link TempRegulation}): ADIABATIC=.TRUE., else TMP_FRONT (TAU_T, RAMP_T), else
 * NET_HEAT_FLUX or CONVECTIVE_HEAT_FLUX (TAU_Q, RAMP_Q); EMISSIVITY;</li>
 * <li>its shape (an {@link IGeometry}): GEOMETRY, LENGTH, WIDTH, RADIUS, INNER_RADIUS;</li>
 * <li>its particles: PART_ID, NPPC, DT_INSERT, PARTICLE_MASS_FLUX (TAU_PART, RAMP_PART);</li>
 * <li>its fire (a {@link HeatRelease}): HRRPUA or MLRPUA (TAU_Q, RAMP_Q), E_COEFFICIENT;</li>
 * <li>with MATL_ID, its layers ({@link LayeredSurfDesc}: THICKNESS, MATL_MASS_FRACTION, TMP_INNER,
 * BACKING, BURN_AWAY, IGNITION_TEMPERATURE with a fire, species by MASS_FLUX, LEAK_PATH);</li>
 * <li>else its flow ({@link AirFlow}): VEL, VOLUME_FLOW or MASS_FLUX_TOTAL (TAU_V, RAMP_V, species
 * by MASS_FRACTION), or species by MASS_FLUX; VEL_T; PROFILE (Z0, PLE).</li>
 * </ul>
 * The kind of description follows: layers make a {@link LayeredSurfDesc}; a flow alone makes a
 * supply ({@link BlowerSurfDesc}) when it goes into the model, an exhaust ({@link InFlowSurfDesc})
 * when it goes out (and the surface has no particles nor shape); a fire alone on an otherwise plain
 * surface makes a burner ({@link BurnerSurfDesc}); a fire with a flow, a front or species, or any
 * other mix, a {@link GeneralSurfDesc}; a front, particles or a shape alone a heater/cooler
 * ({@link ConstantTempSurfDesc}); nothing an inert wall.
 * <p>
 * The parameters that the surface's description doesn't take (and those that can't be read,
 * such as a reference to an object the file lacks) are kept as custom parameters, written
 * back as they were. A texture (TEXTURE_MAP, found beside the file) becomes the surface's
 * appearance. DEFAULT=.TRUE. makes the surface the default surface. A record of the ID of a
 * predefined surface (e.g. ADIABATIC, which EltaBex writes when used) that describes the same
 * physics gives the predefined surface its color and custom parameters. The zones of a
 * LEAK_PATH are FDS's numbers of the ZONE records: they are read once the zones are, when
 * every ZONE record of the file was read.
 */
public class SurfaceParser extends AFDS6Parser {
	/** The parameters read for every surface. */
	private static final List<String> READ = Arrays.asList("ID", "FYI", "COLOR", "RGB", "TRANSPARENCY", "DEFAULT");

	/** A layered surface whose LEAK_PATH is read once the zones are. */
	private static class Leaky {
		/**
		 * The record and its read set are kept so that LEAK_PATH can be added to the read set
		 * after the zones exist. The custom parameters are collected only after that.
		 */
		final Surface surf;
		final FDSParseRecord rec;
		final Set<String> read;

		Leaky(Surface surf, FDSParseRecord rec, Set<String> read) {
			this.surf = surf;
			this.rec = rec;
			this.read = read;
		}
	}

	/**
	 * Every surface this parser made or reused, handed on in postProcess.
	 */
	private final List<Surface> d_read = new ArrayList<Surface>();
	private final List<Leaky> d_leaky = new ArrayList<Leaky>();

	public SurfaceParser(FDS6ParsingInfo info) {
		super(info);
	}

	@Override
	public void getRecordTypes(Set<String> recordTypes) {
		recordTypes.add("SURF");
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		String id = rec.getString("ID");
		if (!checkName(rec, id)) {
			return false;
		}
		// Each parse step adds the parameters it took to this set. Whatever the set lacks becomes
		// a custom parameter.
		Set<String> read = new HashSet<String>(READ);
		ISurfDesc desc = parseDesc(rec, read);

		// A record for a predefined surface with the same physics updates that surface rather than
		// adding a new one. Its color, FYI, texture and custom parameters go to the predefined
		// surface.
		Surface surf = getPredefined(id, desc);
		if (surf == null) {
			surf = new Surface(parseName(rec, "ID", Surface.class));
			surf.setSurfDesc(desc);
			getContainer().getSurfaceMgr().add(surf);
			flagObjectAdded(surf);
		}
		// The current color is passed so that TRANSPARENCY alone only changes the opacity of the
		// existing color.
		Color color = parseSurfColor(rec, surf.getColor());
		if (color != null) {
			surf.setColor(color);
		}
		surf.setFYI(rec.getString("FYI") == null ? "" : rec.getString("FYI"));
		// This follows the color step because the appearance takes its diffuse color and opacity
		// from the surface color just set.
		parseTexture(rec, surf, read);

		if (rec.getBoolean("DEFAULT", true)) {
			getContainer().getSimParams().getMisc().setSurfDefault(surf);
		}

		// A leaky surface's custom parameters wait for postProcess, since LEAK_PATH may only be
		// marked read once the zones are known.
		if (desc instanceof LayeredSurfDesc && rec.contains("LEAK_PATH")) {
			d_leaky.add(new Leaky(surf, rec, read));
		} else {
			setCustomParams(surf, rec, read);
		}
		d_read.add(surf);
		return true;
	}

	/** Keeps the parameters not read as the surface's custom parameters. */
	private void setCustomParams(Surface surf, FDSParseRecord rec, Set<String> read) {
		CustomFDSProps custom = CustomParams.collect(rec, read);
		surf.setCustomFDSProps("SURF", custom);
		if (!custom.isEmpty()) {
			getResult().extractedUnsupportedRecs.add(rec);
		}
	}

	@Override
	public void postProcess() {
		// Leak paths are read only here, after every record, ZONE records included, has been
		// processed.
		parseLeakPaths();
		ModelRefs.keepReferenced(this, d_read);
	}

	/**
	 * The model's predefined surface of the ID when it describes the same physics, or null.
	 */
	private Surface getPredefined(String id, ISurfDesc desc) {
		for (PredefSurf ps : PredefSurf.values()) {
			if (ps.name().equals(id)) {
				Surface surf = getContainer().getSurfaceMgr().get(ps);
				return SurfaceUtil.surfDescEquals(surf.getSurfDesc(), desc) ? surf : null;
			}
		}
		return null;
	}

	/**
	 * The color given (COLOR or RGB, else the surface's color) with the opacity of TRANSPARENCY;
	 * null when none of them is given.
	 */
	private Color parseSurfColor(FDSParseRecord rec, Color current) {
		Color color = parseColor(rec, "RGB", "COLOR", null, false);
		if (!rec.contains("TRANSPARENCY")) {
			return color;
		}
		Color base = color != null ? color : current;
		double t = rec.getDouble("TRANSPARENCY", false);
		// TRANSPARENCY is scaled to an alpha from 0 to 255 and clamped. For example 0.5 gives
		// round(127.5) = 128, and 1.2 gives 255.
		int alpha = (int) Math.max(0, Math.min(255, Math.round(t * 255)));
		return new Color(base.getRed(), base.getGreen(), base.getBlue(), alpha);
	}

	/**
	 * Makes the texture (TEXTURE_MAP, TEXTURE_WIDTH, TEXTURE_HEIGHT) the surface's appearance
	 * when its image is found beside the file.
	 */
	private void parseTexture(FDSParseRecord rec, Surface surf, Set<String> read) {
		String map = rec.getString("TEXTURE_MAP");
		if (map == null) {
			return;
		}
		File file = new File(map);
		if (!file.isAbsolute()) {
			// A relative TEXTURE_MAP is resolved against the directory of the file being parsed,
			// not the working directory.
			File dir = new File(getParsingInfo().getParsingFile()).getAbsoluteFile().getParentFile();
			file = new File(dir, map);
		}
		Image img;
		try {
			img = Image.load(file.getPath(), FileSystem.INSTANCE.getStreamSrc(file.getPath(), 1));
		} catch (IOException e) {
			addWarning(rec, String.format(Intl.intl("Could not read the texture %s."), map),
					Intl.intl("Keeping TEXTURE_MAP as written."));
			return;
		}
		double w = rec.getUnitDouble("TEXTURE_WIDTH", true).getValue(SI.METER);
		double h = rec.getUnitDouble("TEXTURE_HEIGHT", true).getValue(SI.METER);
		// Written as a negated test so that NaN sizes are also rejected.
		if (!(w > 0 && h > 0)) {
			addWarning(rec, Intl.intl("The texture size must be positive."), Intl.intl("Keeping TEXTURE_MAP as written."));
			return;
		}
		MatAttrs attrs = new MatAttrs().applyColorToDiffuseAndOpacity(surf.getColor())
				.withTexture(MatChannel.DIFFUSE, new Texture(img, w, h));
		String name = getNames(eltabex.domain.appearance.Material.class).generateValidName(surf.getName());
		eltabex.domain.appearance.Material appearance = new eltabex.domain.appearance.Material(name, attrs);
		getContainer().getAppearances().add(appearance);
		flagObjectAdded(appearance);
		surf.setAppearance(appearance);
		// These are marked read only once the appearance exists. On any failure above, they stay
		// as written.
		read.addAll(Arrays.asList("TEXTURE_MAP", "TEXTURE_WIDTH", "TEXTURE_HEIGHT"));
	}

	//
	// Descriptions
	//

	/** A flow into the model, out of it, or with mixed signs. */
	private static enum Way {
		IN, OUT, MIXED
	}

	private ISurfDesc parseDesc(FDSParseRecord rec, Set<String> read) throws FDSRecordFormatException {
		try {
			Set<String> common = new HashSet<String>();
			// These four steps write into a shared set. The layered attempt works on a copy, so a
			// failed layered read does not mark layer parameters read.
			TempRegulation tempReg = parseTempReg(rec, common);
			IGeometry geom = parseGeometry(rec, common);
			ParticleInjection partInj = parsePartInj(rec, common);
			HeatRelease heat = parseHeatRelease(rec, common);

			if (rec.contains("MATL_ID")) {
				Set<String> layersRead = new HashSet<String>(common);
				ISurfDesc desc = parseLayered(rec, layersRead, geom, heat, partInj, tempReg);
				if (desc != null) {
					read.addAll(layersRead);
					return desc;
				}
			}
			read.addAll(common);

			Set<String> flowRead = new HashSet<String>();
			AirFlow.Rate rate = parseValueRate(rec, flowRead);
			// With a value rate, species are taken as MASS_FRACTION inside parseValueRate. Species
			// given by MASS_FLUX count only when there is no rate.
			SpecInjList specFlux = rate == null ? parseSpecies(rec, flowRead, SpecInjList.InjType.MASS_FLUX) : null;
			// Plain means FDS's default front and the default shape.
			boolean plain = tempReg.equals(TempRegulation.newDefault()) && geom.equals(IGeometry.DEFAULT);

			// A species mass flux together with a fire is not treated as a flow. It goes into a
			// GeneralSurfDesc as injected species.
			if (rate == null && (specFlux == null || heat != null)) {
				// no flow
				if (specFlux != null) {
					read.addAll(flowRead);
				}
				if (heat != null) {
					if (plain && specFlux == null) {
						return new BurnerSurfDesc(heat, partInj);
					}
					return new GeneralSurfDesc(tempReg, partInj, specFlux, heat, null, geom);
				}
				if (plain && partInj.getParticle() == null) {
					return Surface.newBasicDesc();
				}
				return new ConstantTempSurfDesc(tempReg, partInj, geom);
			}

			UnitDouble[] tanVel = parseTanVel(rec, flowRead);
			AirFlow.Profile profile = parseProfile(rec, flowRead);
			Way way;
			if (rate != null) {
				// Under FDS's sign, a negative value blows into the model. A zero value never gets
				// here, because parseValueRate skips zeros.
				way = ((AirFlow.ValueRate) rate).val.getValueNoUnit() < 0 ? Way.IN : Way.OUT;
				rate = withTanVel((AirFlow.ValueRate) rate, tanVel);
			} else {
				way = getWay(specFlux);
				rate = new AirFlow.ExSpecMassFlux(tanVel[0], tanVel[1], null, specFlux);
			}
			read.addAll(flowRead);

			// A supply stores the amount going into the model as positive. For example VEL=-2 is
			// stored as 2.
			if (heat == null && way == Way.IN) {
				return new BlowerSurfDesc(tempReg, new AirFlow(negate(rate, Way.IN), profile), partInj, geom);
			}
			// An exhaust is made only when there are no particles and the shape is the default;
			// otherwise the surface falls to a GeneralSurfDesc.
			if (heat == null && way == Way.OUT && partInj.getParticle() == null && geom.equals(IGeometry.DEFAULT)) {
				return new InFlowSurfDesc(new AirFlow(negate(rate, Way.OUT), profile), tempReg);
			}
			// A GeneralSurfDesc keeps FDS's signs unchanged. Species fluxes with mixed signs also
			// end up here.
			return new GeneralSurfDesc(tempReg, partInj, null, heat, new AirFlow(rate, profile), geom);
		} catch (IllegalArgumentException e) {
			// Domain constructors reject bad values with IllegalArgumentException. That exception
			// is reported as a format error of this record.
			throw new FDSRecordFormatException(rec, e.getMessage());
		}
	}

	/**
	 * The front: ADIABATIC=.TRUE., else TMP_FRONT, else NET_HEAT_FLUX, else CONVECTIVE_HEAT_FLUX,
	 * else FDS's own; with EMISSIVITY. A net heat flux of 0 reached in the default way is an
	 * adiabatic front.
	 */
	private TempRegulation parseTempReg(FDSParseRecord rec, Set<String> read) {
		Double emissivity = rec.getDouble("EMISSIVITY", false);
		// An EMISSIVITY outside 0 to 1 is not taken and stays as written.
		if (emissivity != null && emissivity >= 0 && emissivity <= 1) {
			read.add("EMISSIVITY");
		} else {
			emissivity = null;
		}
		if (rec.contains("ADIABATIC")) {
			read.add("ADIABATIC");
			// ADIABATIC=.FALSE. is marked read and falls through to the other fronts.
			if (rec.getBoolean("ADIABATIC", false)) {
				return TempRegulation.newAdiabaticTR(emissivity, false);
			}
		}
		if (rec.contains("TMP_FRONT")) {
			TimeFunction<?> func = parseTime(rec, "TAU_T", "RAMP_T", read);
			read.add("TMP_FRONT");
			return new TempRegulation(TempRegulation.Type.TEMPERATURE,
					new TimeBasedValue<UnitDouble>(rec.getUnitDouble("TMP_FRONT"), func), false, emissivity);
		}
		// NET_HEAT_FLUX wins when both fluxes are given. CONVECTIVE_HEAT_FLUX then stays as a
		// custom parameter.
		boolean convective = !rec.contains("NET_HEAT_FLUX") && rec.contains("CONVECTIVE_HEAT_FLUX");
		if (convective || rec.contains("NET_HEAT_FLUX")) {
			String param = convective ? "CONVECTIVE_HEAT_FLUX" : "NET_HEAT_FLUX";
			TimeFunction<?> func = parseTime(rec, "TAU_Q", "RAMP_Q", read);
			read.add(param);
			TempRegulation tr = new TempRegulation(TempRegulation.Type.HEAT_FLUX,
					new TimeBasedValue<UnitDouble>(rec.getUnitDouble(param), func), convective, emissivity);
			return tr.isAdiabatic() ? TempRegulation.newAdiabaticTR(emissivity, false) : tr;
		}
		return new TempRegulation(TempRegulation.Type.DEFAULT, null, false, emissivity);
	}

	/**
	 * The shape: GEOMETRY (CARTESIAN, FDS's default, CYLINDRICAL or SPHERICAL) with the sizes it
	 * takes: positive LENGTH and WIDTH of a flat one, INNER_RADIUS (not negative), positive RADIUS
	 * and LENGTH of a cylinder, INNER_RADIUS and RADIUS of a sphere. An unknown GEOMETRY is kept as
	 * written (the shape is then the default).
	 */
	private IGeometry parseGeometry(FDSParseRecord rec, Set<String> read) {
		String kind = rec.getString("GEOMETRY", true).trim().toUpperCase();
		UnitDouble length = getPositive(rec, "LENGTH");
		UnitDouble radius = getPositive(rec, "RADIUS");
		UnitDouble inner = rec.getUnitDouble("INNER_RADIUS");
		// A negative INNER_RADIUS becomes 0 and stays as written.
		if (inner == null || inner.getValueNoUnit() < 0) {
			inner = SIUS.newud(0, 0);
		} else {
			read.add("INNER_RADIUS");
		}
		switch (kind) {
		case "CARTESIAN":
			// A flat shape takes no INNER_RADIUS, so it is unmarked and kept as written. A LENGTH
			// or WIDTH that is not positive becomes 0 and is likewise kept.
			read.remove("INNER_RADIUS");
			UnitDouble width = getPositive(rec, "WIDTH");
			read.add("GEOMETRY");
			markRead(read, "LENGTH", length);
			markRead(read, "WIDTH", width);
			return new IGeometry.Cartesian(length == null ? SIUS.newud(0, 0) : length,
					width == null ? SIUS.newud(0, 0) : width);
		case "CYLINDRICAL":
			read.add("GEOMETRY");
			markRead(read, "LENGTH", length);
			markRead(read, "RADIUS", radius);
			return new IGeometry.Cylindrical(inner, radius, length == null ? Variant.DEFAULT : Variant.constant(length));
		case "SPHERICAL":
			read.add("GEOMETRY");
			markRead(read, "RADIUS", radius);
			return new IGeometry.Spherical(inner, radius);
		// An unknown GEOMETRY marks none of the shape parameters, so all of them are kept as
		// written.
		default:
			read.remove("INNER_RADIUS");
			return IGeometry.DEFAULT;
		}
	}

	/** The value of the parameter when it is given and positive; null otherwise. */
	private static UnitDouble getPositive(FDSParseRecord rec, String param) {
		UnitDouble v = rec.getUnitDouble(param);
		return v != null && v.getValueNoUnit() > 0 ? v : null;
	}

	private static void markRead(Set<String> read, String param, Object value) {
		if (value != null) {
			read.add(param);
		}
	}

	/**
	 * The particles injected (PART_ID, NPPC, DT_INSERT, PARTICLE_MASS_FLUX with TAU_PART or
	 * RAMP_PART); none when the particle is not found (the parameters are then kept as written).
	 */
	private ParticleInjection parsePartInj(FDSParseRecord rec, Set<String> read) {
		String id = rec.getString("PART_ID");
		if (id == null) {
			return new ParticleInjection();
		}
		Particle part = findObject(Particle.class, id);
		if (part == null) {
			// When the particle is not found, none of the particle parameters are marked read.
			addWarning(rec, String.format(Intl.intl("Could not find %s."), id), Intl.intl("Keeping PART_ID as written."));
			return new ParticleInjection();
		}
		read.add("PART_ID");
		int nppc = rec.getInteger("NPPC", true);
		// An NPPC below 1 is used as 1 and kept as written.
		if (nppc < 1) {
			nppc = 1;
		} else {
			read.add("NPPC");
		}
		TimeBasedValue<UnitDouble> massFlux = null;
		if (rec.contains("PARTICLE_MASS_FLUX")) {
			TimeFunction<?> func = parseTime(rec, "TAU_PART", "RAMP_PART", read);
			massFlux = new TimeBasedValue<UnitDouble>(rec.getUnitDouble("PARTICLE_MASS_FLUX"), func);
			read.add("PARTICLE_MASS_FLUX");
		}
		UnitDouble dtInsert = getPositive(rec, "DT_INSERT");
		markRead(read, "DT_INSERT", dtInsert);
		return new ParticleInjection(part, nppc, massFlux, dtInsert);
	}

	/** The fire: HRRPUA, else MLRPUA, with TAU_Q or RAMP_Q, and E_COEFFICIENT; null when none. */
	private HeatRelease parseHeatRelease(FDSParseRecord rec, Set<String> read) {
		boolean hrr = rec.contains("HRRPUA");
		if (!hrr && !rec.contains("MLRPUA")) {
			return null;
		}
		// HRRPUA wins when both are given. MLRPUA then stays as a custom parameter.
		String param = hrr ? "HRRPUA" : "MLRPUA";
		TimeFunction<?> func = parseTime(rec, "TAU_Q", "RAMP_Q", read);
		read.add(param);
		UnitDouble val = rec.getUnitDouble(param);
		HeatRelease.RateType rate = hrr ? new HeatRelease.HRRType(val, func) : new HeatRelease.MLRType(val, func);
		UnitDouble eCoefficient = rec.getUnitDouble("E_COEFFICIENT");
		markRead(read, "E_COEFFICIENT", eCoefficient);
		return new HeatRelease(rate, eCoefficient);
	}

	/**
	 * The time function of TAU and RAMP; the ramp's ID is read when its ramp is found (it is
	 * otherwise kept as written).
	 */
	private TimeFunction<?> parseTime(FDSParseRecord rec, String tauParam, String rampParam, Set<String> read) {
		TimeFunction<?> func = parseTimeFunction(rec, tauParam, rampParam);
		// TAU is always marked read. RAMP is marked only when it resolved to a ramp of the model,
		// so an unknown ramp ID is written back.
		read.add(tauParam);
		if (func instanceof TimeFunction.Custom) {
			read.add(rampParam);
		}
		return func;
	}

	/**
	 * The flow given by a value, with FDS's sign: the first of VEL, VOLUME_FLOW and
	 * MASS_FLUX_TOTAL that is not 0 (a negative MASS_FLUX_TOTAL, which FDS doesn't take, is kept
	 * as written), with TAU_V or RAMP_V and the species carried (SPEC_ID with MASS_FRACTION); null
	 * when none is given.
	 */
	private AirFlow.ValueRate parseValueRate(FDSParseRecord rec, Set<String> read) {
		for (String param : new String[] { "VEL", "VOLUME_FLOW", "MASS_FLUX_TOTAL" }) {
			UnitDouble val = rec.getUnitDouble(param);
			// Zero values are skipped. For example VEL=0 with VOLUME_FLOW=3 reads the volume flow,
			// and the zero VEL stays as written.
			if (val == null || val.getValueNoUnit() == 0 || param.equals("MASS_FLUX_TOTAL") && val.getValueNoUnit() < 0) {
				continue;
			}
			TimeFunction<?> func = parseTime(rec, "TAU_V", "RAMP_V", read);
			read.add(param);
			SpecInjList species = parseSpecies(rec, read, SpecInjList.InjType.MASS_FRACTION);
			switch (param) {
			case "VEL":
				return new AirFlow.NormalVel(val, null, null, func, species);
			case "VOLUME_FLOW":
				return new AirFlow.VolumeFlux(val, null, null, func, species);
			default:
				return new AirFlow.TotalMassFlux(val, null, null, func, species);
			}
		}
		return null;
	}

	/** The same rate with the tangential velocity. */
	private static AirFlow.ValueRate withTanVel(AirFlow.ValueRate r, UnitDouble[] tanVel) {
		if (r instanceof AirFlow.NormalVel) {
			return new AirFlow.NormalVel(r.val, tanVel[0], tanVel[1], r.func, r.specInj);
		}
		if (r instanceof AirFlow.VolumeFlux) {
			return new AirFlow.VolumeFlux(r.val, tanVel[0], tanVel[1], r.func, r.specInj);
		}
		return new AirFlow.TotalMassFlux(r.val, tanVel[0], tanVel[1], r.func, r.specInj);
	}

	/** VEL_T, the tangential velocity (0, 0 when not given). */
	private static UnitDouble[] parseTanVel(FDSParseRecord rec, Set<String> read) {
		FDSArray<UnitDouble> vel = rec.getArray("VEL_T", false);
		if (vel.isEmpty()) {
			// Without VEL_T, both tangential components are null.
			return new UnitDouble[] { null, null };
		}
		read.add("VEL_T");
		return new UnitDouble[] { vel.get(0), vel.get(1) };
	}

	/**
	 * PROFILE: 'PARABOLIC', or 'ATMOSPHERIC' with Z0 and PLE; uniform when not given. An unknown
	 * profile is kept as written.
	 */
	private static AirFlow.Profile parseProfile(FDSParseRecord rec, Set<String> read) {
		String name = rec.getString("PROFILE");
		if (name == null) {
			return null;
		}
		switch (name.trim().toUpperCase()) {
		case "PARABOLIC":
			read.add("PROFILE");
			return new AirFlow.ParabolicProf();
		case "ATMOSPHERIC":
			read.addAll(Arrays.asList("PROFILE", "Z0", "PLE"));
			return new AirFlow.AtmosphericProf(rec.getUnitDouble("Z0", true), rec.getDouble("PLE", true));
		default:
			return null;
		}
	}

	/** Which way species mass fluxes go: FDS's positive ones into the model. */
	private static Way getWay(SpecInjList specFlux) {
		boolean in = true;
		boolean out = true;
		for (SpecInjList.Injection inj : specFlux.getInjections()) {
			in &= inj.amount.getValueNoUnit() >= 0;
			out &= inj.amount.getValueNoUnit() <= 0;
		}
		// Zero amounts count as IN because IN is tested first, so an empty list or all zeros gives
		// IN.
		return in ? Way.IN : out ? Way.OUT : Way.MIXED;
	}

	/**
	 * The rate as the amount going the way of the surface (into the model for a supply, out of
	 * it for an exhaust) from FDS's signs, by which a velocity or volume flow out of the model and
	 * a species mass flux into it are positive.
	 */
	private static AirFlow.Rate negate(AirFlow.Rate r, Way way) {
		if (r instanceof AirFlow.ExSpecMassFlux) {
			// A species mass flux flips sign only for an exhaust, since FDS counts positive
			// species flux as going into the model.
			if (way != Way.OUT) {
				return r;
			}
			List<SpecInjList.Injection> injs = new ArrayList<SpecInjList.Injection>();
			for (SpecInjList.Injection inj : r.specInj.getInjections()) {
				injs.add(new SpecInjList.Injection(inj.species, neg(inj.amount)));
			}
			return new AirFlow.ExSpecMassFlux(r.tanVelU, r.tanVelV, r.func,
					new SpecInjList(SpecInjList.InjType.MASS_FLUX, injs));
		}
		AirFlow.ValueRate vr = (AirFlow.ValueRate) r;
		// A value rate flips sign only for a supply. A TotalMassFlux is never IN here, because
		// negative MASS_FLUX_TOTAL is skipped.
		if (way != Way.IN) {
			return vr;
		}
		if (vr instanceof AirFlow.NormalVel) {
			return new AirFlow.NormalVel(neg(vr.val), vr.tanVelU, vr.tanVelV, vr.func, vr.specInj);
		}
		return new AirFlow.VolumeFlux(neg(vr.val), vr.tanVelU, vr.tanVelV, vr.func, vr.specInj);
	}

	/** The opposite amount (0 for 0, never -0). */
	private static UnitDouble neg(UnitDouble v) {
		return new UnitDouble(0.0 - v.getValueNoUnit(), v.getUnit());
	}

	/**
	 * The species given by SPEC_ID with MASS_FRACTION or MASS_FLUX (as the type says, and not both);
	 * null when they are not given so, or a species is not found (they are then kept as written).
	 */
	private SpecInjList parseSpecies(FDSParseRecord rec, Set<String> read, SpecInjList.InjType type) {
		String param = type == SpecInjList.InjType.MASS_FRACTION ? "MASS_FRACTION" : "MASS_FLUX";
		String other = type == SpecInjList.InjType.MASS_FRACTION ? "MASS_FLUX" : "MASS_FRACTION";
		// Both MASS_FRACTION and MASS_FLUX given together is not read; everything is then kept as
		// written.
		if (!rec.contains("SPEC_ID") || !rec.contains(param) || rec.contains(other)) {
			return null;
		}
		FDSArray<String> ids = rec.getArray("SPEC_ID", false);
		FDSArray<Object> amounts = rec.getArray(param, false);
		List<SpecInjList.Injection> injs = new ArrayList<SpecInjList.Injection>();
		// This walks to the longer of the two arrays. A gap where both are empty is skipped, but
		// one without the other rejects the whole list.
		for (int i = 0; i < Math.max(ids.size(), amounts.size()); i++) {
			String id = ids.get(i);
			Object amount = amounts.get(i);
			if (id == null && amount == null) {
				continue;
			}
			ExSpec x = id == null ? null : ModelRefs.findSpecies(this, id);
			if (x == null || amount == null) {
				addWarning(rec, String.format(Intl.intl("Invalid species of SURF: %s"), id),
						String.format(Intl.intl("Keeping SPEC_ID and %s as written."), param));
				return null;
			}
			// Plain numbers, as mass fractions are, become dimensionless values.
			UnitDouble ud = amount instanceof UnitDouble ? (UnitDouble) amount
					: new UnitDouble(((Number) amount).doubleValue(), Unit.ONE);
			injs.add(new SpecInjList.Injection(x, ud));
		}
		try {
			SpecInjList list = new SpecInjList(type, injs);
			// SPEC_ID is marked only after the list has passed its own checks.
			read.add("SPEC_ID");
			read.add(param);
			return list;
		} catch (IllegalArgumentException e) {
			addWarning(rec, String.format(Intl.intl("Invalid species of SURF: %s"), e.getMessage()),
					String.format(Intl.intl("Keeping SPEC_ID and %s as written."), param));
			return null;
		}
	}

	/**
	 * The layered surface, or null when its layers can't be read (they are then kept as written,
	 * and the surface read as one without layers).
	 */
	private ISurfDesc parseLayered(FDSParseRecord rec, Set<String> read, IGeometry geom, HeatRelease heat,
			ParticleInjection partInj, TempRegulation tempReg) {
		FDSArray<UnitDouble> thick = rec.getArray("THICKNESS", false);
		FDSArray<String> ids = rec.getArray("MATL_ID", false);
		FDSArray<Double> fracs = rec.getArray("MATL_MASS_FRACTION", false);
		FDSArray<UnitDouble> inner = rec.getArray("TMP_INNER", false);
		// This is the number of component columns per layer, the second dimension of MATL_ID in
		// the record spec.
		int nComps = ((FDSRecordSpec.ArrayFld) rec.getSpec().fields.get("MATL_ID")).dims[1];
		try {
			if (thick.isEmpty()) {
				throw new IllegalArgumentException(Intl.intl("THICKNESS is not given."));
			}
			if (inner.size() > thick.size()) {
				throw new IllegalArgumentException(Intl.intl("TMP_INNER is given for more layers than THICKNESS."));
			}
			List<SurfComposition.SurfLayer> layers = new ArrayList<SurfComposition.SurfLayer>();
			// The number of layers comes from THICKNESS. MATL_ID entries past the last thickness
			// are not read.
			for (int i = 0; i < thick.size(); i++) {
				List<Integer> given = new ArrayList<Integer>();
				for (int j = 0; j < nComps; j++) {
					if (ids.get(i, j) != null) {
						given.add(j);
					}
				}
				List<SurfComposition.SurfLayer.SurfComponent> comps = new ArrayList<SurfComposition.SurfLayer.SurfComponent>();
				for (int j : given) {
					String id = ids.get(i, j);
					Material mat = findObject(Material.class, id);
					if (mat == null) {
						throw new IllegalArgumentException(String.format(Intl.intl("Could not find %s."), id));
					}
					Double frac = fracs.get(i, j);
					// A lone component may omit its fraction and is taken as 1.0. Several
					// components must each give one.
					if (frac == null && given.size() == 1) {
						frac = 1.0;
					}
					if (frac == null) {
						throw new IllegalArgumentException(String.format(Intl.intl("MATL_MASS_FRACTION of %s is not given."), id));
					}
					comps.add(new SurfComposition.SurfLayer.SurfComponent(frac, mat));
				}
				UnitDouble t = thick.get(i);
				if (t == null) {
					throw new IllegalArgumentException(String.format(Intl.intl("THICKNESS of layer %d is not given."), i + 1));
				}
				layers.add(new SurfComposition.SurfLayer(t, comps, i < inner.size() ? inner.get(i) : null));
			}

			// An unknown BACKING falls back to VOID, and BACKING stays as written.
			String backingText = rec.getString("BACKING", true).trim().toUpperCase();
			SurfComposition.Backing backing = SurfComposition.Backing.VOID;
			boolean backingRead = true;
			try {
				backing = SurfComposition.Backing.valueOf(backingText);
			} catch (IllegalArgumentException e) {
				backingRead = false;
			}
			SurfComposition comp = new SurfComposition(layers, backing);

			LayeredSurfDesc.IReac reac = null;
			if (heat != null) {
				// IGNITION_TEMPERATURE is read only for a fire.
				UnitDouble ignition = rec.getUnitDouble("IGNITION_TEMPERATURE");
				markRead(read, "IGNITION_TEMPERATURE", ignition);
				reac = new LayeredSurfDesc.SpecifiedReac(heat, ignition);
			}
			SpecInjList specFlux = parseSpecies(rec, read, SpecInjList.InjType.MASS_FLUX);

			LayeredSurfDesc desc = new LayeredSurfDesc(geom, reac, comp, specFlux, partInj,
					rec.getBoolean("BURN_AWAY", true), null, tempReg);
			// These are marked read only after the description has been built without error.
			read.addAll(Arrays.asList("MATL_ID", "MATL_MASS_FRACTION", "THICKNESS", "TMP_INNER", "BURN_AWAY"));
			if (backingRead) {
				read.add("BACKING");
			}
			return desc;
		} catch (IllegalArgumentException e) {
			addWarning(rec, String.format(Intl.intl("Could not read the layers of SURF %1$s: %2$s"), rec.getString("ID"),
					e.getMessage()), Intl.intl("Keeping the layers as written."));
			// The caller then reads the surface without layers, and none of the layer parameters
			// are marked read.
			return null;
		}
	}

	/**
	 * Gives the layered surfaces their leakage paths (LEAK_PATH): FDS numbers the zones in the
	 * order of the ZONE records, 0 standing for the ambient. A path is read when all ZONE records
	 * of the file made zones, and it joins two different zones of them; it is otherwise kept as
	 * written.
	 */
	private void parseLeakPaths() {
		List<Zone> zones = new ArrayList<Zone>();
		// Zones are taken in the order they were extracted, and FDS's numbers index this list from
		// 1.
		for (IPyroObject obj : getResult().extractedObjs) {
			if (obj instanceof Zone) {
				zones.add((Zone) obj);
			}
		}
		boolean numbered = true;
		// A single ZONE record left unparsed breaks the numbering, so no path is read.
		for (FDSParseRecord rec : getResult().unparsedRecords) {
			numbered &= !"ZONE".equals(rec.getType());
		}
		for (Leaky leaky : d_leaky) {
			FDSArray<Integer> path = leaky.rec.getArray("LEAK_PATH", false);
			Integer i1 = path.get(0);
			Integer i2 = path.size() > 1 ? path.get(1) : null;
			// Both ends must be given, differ, and lie from 0 to the zone count. For example, 0,2
			// with three zones joins the ambient (null) and the second zone.
			if (numbered && i1 != null && i2 != null && !i1.equals(i2) && i1 >= 0 && i2 >= 0 && i1 <= zones.size()
					&& i2 <= zones.size()) {
				Zone z1 = i1 == 0 ? null : zones.get(i1 - 1);
				Zone z2 = i2 == 0 ? null : zones.get(i2 - 1);
				LayeredSurfDesc d = (LayeredSurfDesc) leaky.surf.getSurfDesc();
				// The description is rebuilt with every field copied and only the leak path set.
				leaky.surf.setSurfDesc(new LayeredSurfDesc(d.d_geometry, d.d_iReac, d.d_surfComp, d.d_specInj,
						d.d_partInj, d.d_burnAway, new LeakPath(z1, z2), d.d_temperature));
				leaky.read.add("LEAK_PATH");
			} else {
				addWarning(leaky.rec, String.format(Intl.intl("Could not read the leakage path of SURF %s."),
						leaky.rec.getString("ID")), Intl.intl("Keeping LEAK_PATH as written."));
			}
			// For a leaky surface this is the only place its custom parameters are set, whether or
			// not the path was read.
			setCustomParams(leaky.surf, leaky.rec, leaky.read);
		}
		// The list is cleared so that a repeated postProcess adds no second warnings or custom
		// parameters.
		d_leaky.clear();
	}
}
