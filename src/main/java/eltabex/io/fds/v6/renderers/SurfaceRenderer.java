package eltabex.io.fds.v6.renderers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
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
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.ramp.Ramp;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;

/**
 * Writes the SURF records of the surfaces the objects written use (and of those written even
 * when unused). The surfaces FDS defines itself (INERT, OPEN, MIRROR, PERIODIC, HVAC) are not
 * written; the predefined ADIABATIC surface is, as an adiabatic surface.
 * <p>
 * A surface is written with its color (that of its appearance when it has one), the texture of
 * its appearance (TEXTURE_MAP: the name its image was written to beside the file), DEFAULT when
 * it is the default surface, the parameters of its description (see {@link
 * eltabex.io.fds.v6.parsers.SurfaceParser}, which reads them back) and its custom parameters.
 * The ramps of its time functions follow the surfaces. The species a surface injects are
 * written by the species renderer, which finds them among the objects used; a leakage path names
 * its zones by the numbers the zone renderer (which runs first) gave them.
 */
public class SurfaceRenderer extends AFDS6Renderer {
	/** The surfaces FDS defines: not written. */
	private static final PredefSurf[] FDS_DEFINED = { PredefSurf.INERT, PredefSurf.OPEN, PredefSurf.MIRROR,
			PredefSurf.PERIODIC, PredefSurf.HVAC };

	private final FDSNameMap d_nameMap;
	private final ZoneRenderer d_zoneRdr;
	private final PinConnectionRenderer d_pinConns;
	private final Map<IImage, String> d_textureNames;
	/**
	 * The ramps of the surfaces written, by ID. They are written after all the surfaces and then
	 * cleared, so each run starts with none.
	 */
	private final Map<String, Ramp> d_ramps = new HashMap<String, Ramp>();

	/**
	 * @param exspecRdr the renderer of the species (it writes the species surfaces inject)
	 * @param zoneRdr the renderer of the pressure zones, which numbers them
	 * @param textureNames the name each texture image was written to beside the file (an image
	 *        that is not in it is named after its own file)
	 */
	public SurfaceRenderer(FDSNameMap nameMap, ExSpecRenderer exspecRdr, ZoneRenderer zoneRdr,
			PinConnectionRenderer pinConns, Map<IImage, String> textureNames) {
		d_nameMap = nameMap;
		d_zoneRdr = zoneRdr;
		d_pinConns = pinConns;
		d_textureNames = textureNames;
	}

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Surface.class);
	}

	@Override
	public boolean markDependency(DepSnapshot deps, IPyroObject obj, boolean modify) {
		// Only a surface FDS does not define itself counts as one to write. The modify flag plays
		// no part.
		return obj instanceof Surface && !isFdsDefined((Surface) obj);
	}

	@Override
	public Collection<IPyroObject> sortPyroObjects(Collection<IPyroObject> objs) {
		// The SURF records come out in the order of the model's surface manager.
		return ModelOrder.sort(objs, PyroMod::getSurfaceMgr);
	}

	@Override
	protected boolean render(IFDSRecordRenderer recRend, IPyroObject obj) {
		Surface surf = (Surface) obj;
		// A surface FDS defines itself can still reach here when written unused. It gets no
		// record, and false says so.
		if (isFdsDefined(surf)) {
			return false;
		}
		FDSRenderRecord rec = FDS6Const.newRenderRecord("SURF");
		rec.setValue("ID", surf.getName());
		String fyi = surf.getFYI();
		// FYI is left out when it is empty as well as when it is null.
		if (fyi != null && !fyi.isEmpty()) {
			rec.setValue("FYI", fyi);
		}
		renderColor(rec, true, surf.getAttributes().getDiffuseColorWithOpacity(), "RGB", "COLOR", "TRANSPARENCY");
		renderTexture(rec, surf);
		if (isDefault(surf)) {
			rec.setValue("DEFAULT", Boolean.TRUE);
		}
		renderDesc(rec, surf, surf.getSurfDesc());
		renderCustomFDSProps(rec, surf);
		recRend.render(rec, surf);
		return true;
	}

	@Override
	protected void doneRendering(IFDSRecordRenderer recRend) {
		RampRenderer.render(recRend, d_ramps, d_pinConns);
		d_ramps.clear();
	}

	/** Whether FDS defines the surface itself. */
	private static boolean isFdsDefined(Surface surf) {
		for (PredefSurf ps : FDS_DEFINED) {
			if (surf.isPredefined(ps)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the surface is its model's default surface. */
	private static boolean isDefault(Surface surf) {
		Object domain = surf.getDomain();
		// The default surface is matched by identity. A surface whose domain is not a PyroMod is
		// never the default.
		return domain instanceof PyroMod && ((PyroMod) domain).getSimParams().getMisc().getSurfDefault() == surf;
	}

	/** TEXTURE_MAP, TEXTURE_WIDTH and TEXTURE_HEIGHT of the texture of the surface's appearance. */
	private void renderTexture(FDSRenderRecord rec, Surface surf) {
		if (surf.getAppearance() == null) {
			return;
		}
		Texture tex = surf.getAppearance().getAttributes().getTexture(MatChannel.DIFFUSE);
		if (tex == null) {
			return;
		}
		// The map may be null. The image's own file name is then used, without its folder:
		// "/data/img/brick.png" gives "brick.png".
		String file = d_textureNames == null ? null : d_textureNames.get(tex.image);
		if (file == null) {
			file = new File(tex.image.getFilename()).getName();
		}
		rec.setValue("TEXTURE_MAP", file);
		// False: the size is left out where it equals FDS's default (compare force in
		// renderTempRegulation).
		rec.setValue("TEXTURE_WIDTH", new UnitDouble(tex.width, SI.METER), false);
		rec.setValue("TEXTURE_HEIGHT", new UnitDouble(tex.height, SI.METER), false);
	}

	//
	// Descriptions
	//

	private void renderDesc(FDSRenderRecord rec, Surface surf, ISurfDesc desc) {
		String name = surf.getName();
		if (desc instanceof SurfDescStatic.Adiabatic) {
			rec.setValue("ADIABATIC", Boolean.TRUE);
		} else if (desc instanceof ConstantTempSurfDesc) {
			ConstantTempSurfDesc d = (ConstantTempSurfDesc) desc;
			// Nothing is written for a null regulation.
			renderTempRegulation(rec, d_nameMap, d_ramps, surf, d.d_tempReg, true);
			renderPartInj(rec, name, d.d_partInj);
			renderGeometry(rec, d.d_geometry);
		} else if (desc instanceof BurnerSurfDesc) {
			BurnerSurfDesc d = (BurnerSurfDesc) desc;
			renderHeatRelease(rec, name, d.d_heatRelease);
			renderPartInj(rec, name, d.d_partInj);
		} else if (desc instanceof BlowerSurfDesc) {
			BlowerSurfDesc d = (BlowerSurfDesc) desc;
			renderTempRegulation(rec, d_nameMap, d_ramps, surf, d.d_tempReg, true);
			// -1: a supply, so VEL and VOLUME_FLOW are written negated; a speed of 2 m/s gives
			// VEL=-2.
			renderAirFlow(rec, name, d.d_airFlow, -1);
			renderPartInj(rec, name, d.d_partInj);
			renderGeometry(rec, d.d_geometry);
		} else if (desc instanceof InFlowSurfDesc) {
			InFlowSurfDesc d = (InFlowSurfDesc) desc;
			renderTempRegulation(rec, d_nameMap, d_ramps, surf, d.d_temperature, true);
			// 1: the species mass fluxes are negated, and velocities and volume flows keep their
			// sign.
			renderAirFlow(rec, name, d.d_airFlow, 1);
		} else if (desc instanceof GeneralSurfDesc) {
			GeneralSurfDesc d = (GeneralSurfDesc) desc;
			// The heat release must come before the regulation. That call tests for HRRPUA or
			// MLRPUA and then leaves out its own RAMP_Q and TAU_Q, which FDS takes from the fire.
			renderHeatRelease(rec, name, d.d_heatRelease);
			renderTempRegulation(rec, d_nameMap, d_ramps, surf, d.d_tempReg, true);
			// A general surface writes flow parameters only when it has a flow, and then with
			// FDS's own signs.
			if (!d.d_airflow.isNone()) {
				renderAirFlow(rec, name, d.d_airflow, 0);
			}
			renderSpecies(rec, d.d_specInj, false);
			renderPartInj(rec, name, d.d_partInj);
			renderGeometry(rec, d.d_geometry);
		} else if (desc instanceof LayeredSurfDesc) {
			renderLayered(rec, surf, (LayeredSurfDesc) desc);
		}
		// inert: nothing to write
	}

	/**
	 * Writes the temperature regulation of the surface's front: ADIABATIC=.TRUE.; TMP_FRONT with
	 * TAU_T or RAMP_T; NET_HEAT_FLUX or CONVECTIVE_HEAT_FLUX with TAU_Q or RAMP_Q (unless the
	 * record already has the surface's fire, HRRPUA or MLRPUA, whose TAU_Q and RAMP_Q FDS applies
	 * to the heat flux too); EMISSIVITY. FDS's own regulation writes nothing but the emissivity.
	 *
	 * @param rec the SURF record
	 * @param nameMap the names of the file, for the ramps
	 * @param ramps the ramps to write, by ID: a ramp of the regulation is added
	 * @param surf the surface, after which the ramps are named
	 * @param tempReg the regulation; nothing is written for null
	 * @param force whether to write the emissivity even when it is FDS's default
	 */
	public static void renderTempRegulation(FDSRenderRecord rec, FDSNameMap nameMap, Map<String, Ramp> ramps,
			Surface surf, TempRegulation tempReg, boolean force) {
		if (tempReg == null) {
			return;
		}
		switch (tempReg.d_type) {
		case TEMPERATURE:
			renderTVal(rec, nameMap, ramps, surf.getName(), tempReg.d_value, "TMP_FRONT", "RAMP_T", "TAU_T", true);
			break;
		case HEAT_FLUX:
			// An adiabatic heat-flux regulation writes ADIABATIC alone, with no flux value or
			// ramp.
			if (tempReg.isAdiabatic()) {
				rec.setValue("ADIABATIC", Boolean.TRUE);
			} else {
				rec.setValue(tempReg.d_convective ? "CONVECTIVE_HEAT_FLUX" : "NET_HEAT_FLUX", tempReg.d_value.val, true);
				// FDS applies the fire's TAU_Q or RAMP_Q to the heat flux too. A second one here
				// would clash, so this needs the heat release to be in the record already.
				if (!rec.contains("HRRPUA") && !rec.contains("MLRPUA")) {
					renderTimeFunc(rec, nameMap, ramps, surf.getName(), tempReg.d_value.func, "RAMP_Q", "TAU_Q");
				}
			}
			break;
		default:
			break;
		}
		// The emissivity is written for every type of regulation, including FDS's own, which
		// writes nothing else.
		rec.setValue("EMISSIVITY", tempReg.d_emissivity, force);
	}

	/** HRRPUA or MLRPUA with TAU_Q or RAMP_Q; E_COEFFICIENT. Nothing for null. */
	private void renderHeatRelease(FDSRenderRecord rec, String name, HeatRelease heat) {
		if (heat == null) {
			return;
		}
		// Any rate that is not an MLRType is written as HRRPUA.
		String param = heat.d_rate instanceof HeatRelease.MLRType ? "MLRPUA" : "HRRPUA";
		rec.setValue(param, heat.d_rate.val, true);
		renderTimeFunc(rec, d_nameMap, d_ramps, name, heat.d_rate.func, "RAMP_Q", "TAU_Q");
		rec.setValue("E_COEFFICIENT", heat.d_eCoefficient, true);
	}

	/**
	 * The flow: VEL, VOLUME_FLOW or MASS_FLUX_TOTAL with TAU_V or RAMP_V and the species carried
	 * (SPEC_ID, MASS_FRACTION), or the species mass fluxes (SPEC_ID, MASS_FLUX); VEL_T; PROFILE
	 * with Z0 and PLE.
	 *
	 * @param way -1 for a flow into the model (a supply: velocities and volume flows are written
	 *        negated), 1 for a flow out of it (an exhaust: species mass fluxes are written
	 *        negated), 0 for a flow given with FDS's signs
	 */
	private void renderAirFlow(FDSRenderRecord rec, String name, AirFlow flow, int way) {
		AirFlow.Rate rate = flow.d_rate;
		if (rate instanceof AirFlow.ValueRate) {
			UnitDouble val = ((AirFlow.ValueRate) rate).val;
			String param = rate instanceof AirFlow.NormalVel ? "VEL"
					: rate instanceof AirFlow.VolumeFlux ? "VOLUME_FLOW" : "MASS_FLUX_TOTAL";
			// Only a supply (way < 0) negates the value; 0 and 1 write it as given.
			rec.setValue(param, way < 0 ? neg(val) : val, true);
			renderTimeFunc(rec, d_nameMap, d_ramps, name, rate.func, "RAMP_V", "TAU_V");
			renderSpecies(rec, rate.specInj, false);
		} else {
			// Species mass fluxes without a total rate are negated only for way > 0.
			renderSpecies(rec, rate.specInj, way > 0);
		}
		if (rate.hasTanVel()) {
			// VEL_T is written as two components, U then V.
			rec.setValue("VEL_T", Arrays.asList(rate.tanVelU, rate.tanVelV));
		}
		if (flow.d_profile instanceof AirFlow.ParabolicProf) {
			rec.setValue("PROFILE", "PARABOLIC");
		} else if (flow.d_profile instanceof AirFlow.AtmosphericProf) {
			AirFlow.AtmosphericProf prof = (AirFlow.AtmosphericProf) flow.d_profile;
			rec.setValue("PROFILE", "ATMOSPHERIC");
			rec.setValue("Z0", prof.d_origin, false);
			rec.setValue("PLE", Double.valueOf(prof.d_ple), false);
		}
	}

	/** The opposite amount (0 for 0, never -0). */
	private static UnitDouble neg(UnitDouble v) {
		// 0.0 - x rather than -x: for x = 0 this gives 0.0, where -x would give -0.0.
		return new UnitDouble(0.0 - v.getValueNoUnit(), v.getUnit());
	}

	/**
	 * SPEC_ID with MASS_FRACTION or MASS_FLUX, as the list gives them; nothing for an empty list.
	 *
	 * @param negate whether to write the mass fluxes negated
	 */
	private static void renderSpecies(FDSRenderRecord rec, SpecInjList inj, boolean negate) {
		if (inj == null || inj.isEmpty()) {
			return;
		}
		List<String> ids = new ArrayList<String>();
		List<Object> amounts = new ArrayList<Object>();
		for (SpecInjList.Injection i : inj.getInjections()) {
			ids.add(i.species.getName());
			if (inj.injType == SpecInjList.InjType.MASS_FRACTION) {
				// Mass fractions are written as plain numbers. Mass fluxes keep their units.
				amounts.add(Double.valueOf(i.amount.getValue(Unit.ONE)));
			} else {
				amounts.add(negate ? neg(i.amount) : i.amount);
			}
		}
		// SPEC_ID and the amounts are parallel lists in the order of the injections.
		rec.setValue("SPEC_ID", ids);
		rec.setValue(inj.injType == SpecInjList.InjType.MASS_FRACTION ? "MASS_FRACTION" : "MASS_FLUX", amounts);
	}

	/** PART_ID, NPPC, DT_INSERT, PARTICLE_MASS_FLUX with TAU_PART or RAMP_PART; nothing without particles. */
	private void renderPartInj(FDSRenderRecord rec, String name, ParticleInjection inj) {
		// Without a particle nothing is written, not even a mass flux that is set.
		if (inj == null || inj.getParticle() == null) {
			return;
		}
		rec.setValue("PART_ID", inj.getParticle().getName());
		rec.setValue("NPPC", Integer.valueOf(inj.getParticlesPerCell()), false);
		rec.setValue("DT_INSERT", inj.getDtInsert(), false);
		if (inj.getMassFlux() != null) {
			renderTVal(rec, d_nameMap, d_ramps, name, inj.getMassFlux(), "PARTICLE_MASS_FLUX", "RAMP_PART", "TAU_PART",
					true);
		}
	}

	/**
	 * GEOMETRY (not for the default, CARTESIAN) and the sizes given: LENGTH, WIDTH, RADIUS,
	 * INNER_RADIUS.
	 */
	private static void renderGeometry(FDSRenderRecord rec, IGeometry geom) {
		// A Cartesian geometry writes no GEOMETRY, only its positive sizes.
		if (geom instanceof IGeometry.Cartesian) {
			IGeometry.Cartesian c = (IGeometry.Cartesian) geom;
			renderPositive(rec, "LENGTH", c.d_length);
			renderPositive(rec, "WIDTH", c.d_width);
		} else if (geom instanceof IGeometry.Cylindrical) {
			IGeometry.Cylindrical c = (IGeometry.Cylindrical) geom;
			rec.setValue("GEOMETRY", "CYLINDRICAL");
			renderPositive(rec, "INNER_RADIUS", c.d_innerRadius);
			rec.setValue("RADIUS", c.d_radius, true);
			// A cylinder's length is written only when it is a constant. Its value is then read as
			// a UnitDouble.
			if (c.d_length.isConstant()) {
				renderPositive(rec, "LENGTH", (UnitDouble) c.d_length.val);
			}
		} else if (geom instanceof IGeometry.Spherical) {
			IGeometry.Spherical s = (IGeometry.Spherical) geom;
			rec.setValue("GEOMETRY", "SPHERICAL");
			renderPositive(rec, "INNER_RADIUS", s.d_innerRadius);
			rec.setValue("RADIUS", s.d_radius, true);
		}
	}

	/** The size when it is given (positive). */
	private static void renderPositive(FDSRenderRecord rec, String param, UnitDouble size) {
		// Zero, a negative size or null means the size is not given, so nothing is written.
		if (size != null && size.getValueNoUnit() > 0) {
			rec.setValue(param, size, true);
		}
	}

	/**
	 * The layers: THICKNESS(i), MATL_ID(i,j) and, when a layer is a mix, MATL_MASS_FRACTION(i,j)
	 * of component j of layer i, TMP_INNER(i) when given; BACKING; the fire (HRRPUA or MLRPUA,
	 * IGNITION_TEMPERATURE) when imposed; BURN_AWAY; the species and particles injected;
	 * LEAK_PATH; the geometry and the front.
	 */
	private void renderLayered(FDSRenderRecord rec, Surface surf, LayeredSurfDesc desc) {
		String name = surf.getName();
		List<SurfComposition.SurfLayer> layers = desc.d_surfComp.getLayers();
		FDSArray<Object> ids = ((FDSRecordSpec.ArrayFld) rec.getSpec().fields.get("MATL_ID")).newArray();
		FDSArray<Object> fracs = ((FDSRecordSpec.ArrayFld) rec.getSpec().fields.get("MATL_MASS_FRACTION")).newArray();
		List<UnitDouble> thick = new ArrayList<UnitDouble>();
		List<UnitDouble> inner = new ArrayList<UnitDouble>();
		boolean mixed = false;
		for (int i = 0; i < layers.size(); i++) {
			SurfComposition.SurfLayer layer = layers.get(i);
			thick.add(layer.d_thickness);
			inner.add(layer.d_innerTemp);
			List<SurfComposition.SurfLayer.SurfComponent> comps = layer.getComponents();
			// One mixed layer is enough to write MATL_MASS_FRACTION, and it then holds every
			// layer's fractions, single components included.
			mixed |= comps.size() > 1;
			for (int j = 0; j < comps.size(); j++) {
				ids.set(comps.get(j).d_material.getName(), new int[] { i, j });
				fracs.set(Double.valueOf(comps.get(j).d_massFraction), new int[] { i, j });
			}
		}
		rec.setValue("MATL_ID", ids);
		if (mixed) {
			rec.setValue("MATL_MASS_FRACTION", fracs);
		}
		rec.setValue("THICKNESS", thick);
		// There is one entry per layer, null where a layer gives no inner temperature, so the
		// entries stay in step with THICKNESS.
		rec.setValue("TMP_INNER", inner);
		rec.setValue("BACKING", desc.d_surfComp.getBacking().name(), false);
		if (desc.d_iReac instanceof LayeredSurfDesc.SpecifiedReac) {
			LayeredSurfDesc.SpecifiedReac reac = (LayeredSurfDesc.SpecifiedReac) desc.d_iReac;
			renderHeatRelease(rec, name, reac.d_heatRelease);
			rec.setValue("IGNITION_TEMPERATURE", reac.d_ignitionTemp, true);
		}
		// False: BURN_AWAY is left out where it equals FDS's default.
		rec.setValue("BURN_AWAY", Boolean.valueOf(desc.d_burnAway), false);
		renderSpecies(rec, desc.d_specInj, false);
		renderPartInj(rec, name, desc.d_partInj);
		renderLeakPath(rec, desc.d_leakPath);
		renderGeometry(rec, desc.d_geometry);
		// The front goes last, after the heat release above, so that it finds HRRPUA or MLRPUA in
		// the record and leaves out a second RAMP_Q or TAU_Q.
		renderTempRegulation(rec, d_nameMap, d_ramps, surf, desc.d_temperature, true);
	}

	/** LEAK_PATH: the numbers of the zones (0 for the ambient); nothing for a closed path. */
	private void renderLeakPath(FDSRenderRecord rec, LeakPath path) {
		if (path == null || path.isClosed()) {
			return;
		}
		// These are the zone renderer's numbers, so it must have run first. A zone it did not
		// write gives 0, the ambient.
		rec.setValue("LEAK_PATH", Arrays.asList(Integer.valueOf(d_zoneRdr.getZoneIndex(path.getZone1())),
				Integer.valueOf(d_zoneRdr.getZoneIndex(path.getZone2()))));
	}
}
