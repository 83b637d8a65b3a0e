/*
 * Writes FDS SPEC records for species objects and watches for reactions so that it can decide how
 * each species is written. sortPyroObjects puts reactions ahead of species, so render sees any
 * reaction first and sets d_simpleReacDefined before any species is processed. markDependency
 * scans the objects that depend on each species and sorts it into d_requiresExplicit or
 * d_lumpedComponentOnly. render then reads those lists and the flag to decide whether a species
 * gets a record and whether it is marked LUMPED_COMPONENT_ONLY. The renderer holds state across
 * calls, so species decisions depend on the markDependency and reaction calls made before them.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.util.Lists;

public class ExSpecRenderer extends AFDS6Renderer
{
	/**
	 * Both lists start empty and the reaction flag starts false; only markDependency and render
	 * change them.
	 */
	public ExSpecRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns)
	{
		d_nameMap = nameMap;
		d_pinConns = pinConns;
		d_simpleReacDefined = false;
		d_requiresExplicit = new ArrayList<ExSpec>();
		d_lumpedComponentOnly = new ArrayList<ExSpec>();
	}
	
	/**
	 * Reactions are registered alongside species so that they reach render, even though no record
	 * is written for them.
	 */
	@Override
	public void getPyroTypes(Set<Class <? extends IPyroObject>> types)
	{
		types.add(ExSpec.class);
		types.add(Reaction.class);
	}

	/**
	 * Returns false when a species gets no record; a reaction returns true after only setting the
	 * flag.
	 */
	@Override
	public boolean render(IFDSRecordRenderer renderer, IPyroObject obj)
	{
		if (obj instanceof Reaction)
		{
			d_simpleReacDefined = true; // reactions are sorted ahead of the species.
			return true;
		}
		
		ExSpec x = (ExSpec)obj;
		// Species of type 4 never produce a record here.
		if (x.getType() == 4)
			return false;
			
		// The explicit-output decision uses the reaction flag and whether markDependency placed
		// this species in d_requiresExplicit.
		if (!ExSpecList.shouldRenderExplicit(x, d_simpleReacDefined, d_requiresExplicit.contains(x)))
			return false;
	
		FDSRenderRecord rec = FDS6Const.newRenderRecord("SPEC");
		rec.setValue("ID", x.getName());
		rec.setValue("FYI", x.getFYI(), false);
		rec.setValue("MASS_FRACTION_0", x.getMassFrac0(), false);
		
		if (x.getName().equals(d_bgName))
			rec.setValue("BACKGROUND", true, false);
		
		// primitive species
		if (x.getType() == 1)
		{
			// Weight type 2 writes a formula and 1 writes a molecular weight; any other value
			// writes neither.
			if (x.getWtType() == 2)
				rec.setValue("FORMULA", x.getChemFormula());
			else if (x.getWtType() == 1)
				rec.setValue("MW", x.getMolecularWeight());
			
			// Ramp-valued properties are collected under generated IDs and rendered together after
			// all fields are set.
			Map<String, Ramp> ramps = new HashMap<String, Ramp>();	
			ExSpec.PrimitiveParams pp = x.getPrimParams();
			if (pp.isDiffusivitySet())
			{
				Variant v = pp.getDiffusivity();
				if (v.isConstant())
					rec.setValue("DIFFUSIVITY", v.val, false);
				else if (v.isRamp())
				{
					// The ramp ID comes from the name map, the species name and the keyword, and
					// the SPEC record refers to the ramp by that same ID.
					String rampID = RampRenderer.createID(d_nameMap, x.getName(), "RAMP_D");
					ramps.put(rampID, (Ramp)v.val);
					rec.setValue("RAMP_D", rampID, false);
				}
			}
			
			if (pp.isViscositySet())
			{
				Variant v = pp.getViscosity();				
				if (v.isConstant())
					rec.setValue("VISCOSITY", v.val, false);
				else if (v.isRamp())
				{
					String rampID = RampRenderer.createID(d_nameMap, x.getName(), "RAMP_MU");
					ramps.put(rampID, (Ramp)v.val);
					rec.setValue("RAMP_MU", rampID, false);
				}
			}
			
			if (pp.isSigmaLJSet())
				rec.setValue("SIGMALJ", pp.getSigmaLJ(), false);
			if (pp.isEpsilonKLJSet())
				rec.setValue("EPSILONKLJ", pp.getEpsilonKLJ(), false);
			if (pp.getRadCalSurrogate().length() > 0)
				rec.setValue("RADCAL_ID", pp.getRadCalSurrogate(), false);
			if (pp.isAerosol())
			{
				rec.setValue("AEROSOL", pp.isAerosol(), false);
				rec.setValue("DENSITY_SOLID", pp.getDensitySolid(), false);
				rec.setValue("CONDUCTIVITY_SOLID", pp.getConductivitySolid(), false);
				rec.setValue("MEAN_DIAMETER", pp.getMeanDiameter(), false);
			}
				
			if (pp.isSpecHeatSet())
			{
				Variant v = pp.getSpecHeat();				
				if (v.isConstant())
					rec.setValue("SPECIFIC_HEAT", v.val, false);
				else if (v.isRamp())
				{
					String rampID = RampRenderer.createID(d_nameMap, x.getName(), "RAMP_CP");
					ramps.put(rampID, (Ramp)v.val);
					rec.setValue("RAMP_CP", rampID, false);
				}
			}
			
			if (pp.isRefTempSet())
				rec.setValue("REFERENCE_TEMPERATURE", pp.getRefTemp(), false);
			if (pp.isRefEnthalpySet())
			{
				// These properties are expected to hold constants; when assertions are disabled,
				// val is written whatever it holds.
				assert pp.getRefEnthalpy().isConstant();
				rec.setValue("REFERENCE_ENTHALPY", pp.getRefEnthalpy().val, false);
			}
			if (pp.isDensityLiquidSet())
			{
				assert pp.getDensityLiquid().isConstant();
				rec.setValue("DENSITY_LIQUID", pp.getDensityLiquid().val, false);
			}
			if (pp.isSpecHeatLiquidSet())
			{
				Variant v = pp.getSpecHeatLiquid();
				if (v.isConstant())
					rec.setValue("SPECIFIC_HEAT_LIQUID", v.val, false);
				else if (v.isRamp())
				{
					String rampID = RampRenderer.createID(d_nameMap, x.getName(), "RAMP_CP_L");
					ramps.put(rampID, (Ramp)v.val);
					rec.setValue("RAMP_CP_L", rampID, false);
				}
			}
			if (pp.isVapTempSet())
			{
				assert pp.getVapTemp().isConstant();
				rec.setValue("VAPORIZATION_TEMPERATURE", pp.getVapTemp().val, false);
			}
			if (pp.isMeltingTempSet())
			{
				assert pp.getMeltTemp().isConstant();
				rec.setValue("MELTING_TEMPERATURE", pp.getMeltTemp().val, false);
			}
			if (pp.isHoVaporizationSet())
			{
				assert pp.getHoVaporization().isConstant();
				rec.setValue("HEAT_OF_VAPORIZATION", pp.getHoVaporization().val, false);
			}
			if (pp.isEoFormationSet())
			{
				assert pp.getEoFormation().isConstant();
				rec.setValue("ENTHALPY_OF_FORMATION", pp.getEoFormation().val, false);
			}
			if (pp.isHVRefTempSet())
			{
				assert pp.getHVRefTemp().isConstant();
				rec.setValue("H_V_REFERENCE_TEMPERATURE", pp.getHVRefTemp().val, false);
			}

			// Ramp records are handed to the renderer before the SPEC record that references them.
			RampRenderer.render(renderer, ramps, d_pinConns);
		}
		// mixtures by mass fraction (2) or by volume fraction (3)
		else if (x.getType() == 2 || x.getType() == 3)
		{
			// Names and fractions come from one pass over the composition, so index i pairs in
			// both lists; {A=0.7, B=0.3} gives SPEC_ID [A, B] with fractions [0.7, 0.3].
			int num = x.getComposition().entrySet().size();
			List<String> ss = Lists.filled(num, null);
			List<Double> ns = Lists.filled(num, null);
			
			int ix;
			Iterator<Entry<ExSpec, Double>> it = x.getComposition().entrySet().iterator();
			for (ix = 0; ix < num; ++ix)
			{
				Entry<ExSpec, Double> e = it.next();
				ss.set(ix, e.getKey().getName());
				ns.set(ix, e.getValue());
			}
			
			rec.setValue("SPEC_ID", ss, false);
			if (x.getType() == 2)
				rec.setValue("MASS_FRACTION", ns, false);
			else
				rec.setValue("VOLUME_FRACTION", ns, false);
		}
			
		// Custom FDS properties block the lumped flag in every branch. A species listed by
		// markDependency as used only by other species is lumped if it is type 1 or 0.
		if (d_lumpedComponentOnly.contains(x) && (x.getType() == 1 || x.getType() == 0)
				&& x.getCustomFDSProps().isEmpty())
		{
			rec.setValue("LUMPED_COMPONENT_ONLY", true);
		}
		else if (!d_requiresExplicit.contains(x) && x.getMassFrac0() <= 0)
		{
			// With a reaction seen, standard air and product components are lumped. Without one,
			// only air components are lumped.
			if (d_simpleReacDefined && (ExSpecList.LUMPED_AIR_COMPS.contains(x.getName())
				|| ExSpecList.LUMPED_PRODUCT_COMPS.contains(x.getName()))
				&& x.getCustomFDSProps().isEmpty())
			{
				rec.setValue("LUMPED_COMPONENT_ONLY", true);
			}
			else if (ExSpecList.LUMPED_AIR_COMPS.contains(x.getName()) && x.getCustomFDSProps().isEmpty())
				rec.setValue("LUMPED_COMPONENT_ONLY", true);
		}

		// Custom properties are added last, after all generated fields.
		renderCustomFDSProps(rec, x);
		
		renderer.render(rec, obj);
		return true;
	}
	
	/**
	 * Returns whether the species should be output; a positive initial mass fraction returns true
	 * at once and leaves both lists untouched.
	 */
	@Override
	public boolean markDependency(DepSnapshot snapshot, IPyroObject obj, boolean queriedObject)
	{
		if (!(obj instanceof ExSpec))
			return false;

		// primitive species only rendered if they're actually in the mixture
		// also, cheap optimization by returning early if spec is present in the model.
		ExSpec x = (ExSpec)obj;			
		if (x.getMassFrac0() > 0)
			return true;
			
		boolean rendered = false;
		boolean explicitAllowed = false;
		boolean lumpedAllowed = false;
		
		for (Dependency d : snapshot.getDependents(obj))
		{
			if (d.source instanceof Reaction)
			{
				// A predefined species used by an active reaction returns false immediately, even
				// if later dependents would have required it.
				if (ExSpecList.equalsPredefinedSpecies(x) && ((Reaction)d.source).isActive()) // don't explicitly render standard species when standard reac is active
					return false;
				if (((Reaction)d.source).isActive())
					rendered = true;
			}
			else if (d.source instanceof Particle || d.source instanceof HvacFilter || d.source instanceof ReacByproducts
				|| d.source instanceof SpecInjList || d.source instanceof InitRegion || d.source instanceof SmokeDetector)
			{
				explicitAllowed = true;
				rendered = true;				
			}
			else if (d.source instanceof ExSpec)
			{
				lumpedAllowed = true;
				rendered = true;
			}
			else			
				rendered = true;
		}
		
		// Explicit takes precedence, so a species used by both a Particle and another ExSpec goes
		// only into d_requiresExplicit.
		if (explicitAllowed)
			d_requiresExplicit.add(x);
		else if (lumpedAllowed)
			d_lumpedComponentOnly.add(x);
		
		return rendered;
	}
	
	@Override
	public Collection<IPyroObject> sortPyroObjects(Collection<IPyroObject> objs)
	{
		// An empty input is returned as is rather than copied.
		if (objs.isEmpty())
			return objs;
		// must define reactions before primitive species of the same name.
		// note: most of the time, there will be no reaction in the objects list.
		List<IPyroObject> ret = new ArrayList<IPyroObject>(objs);
		// Reactions sort before species, and species follow their own compareTo. Reactions among
		// themselves are ordered by identity hash, which gives an arbitrary but fixed order within
		// a run.
		Collections.sort(ret, new Comparator<Object>()
		{
			@Override
			public int compare(Object left, Object right)
			{
				if (left instanceof Reaction && right instanceof Reaction)
				{
					return Integer.compare(System.identityHashCode(left), System.identityHashCode(right));
				}
				if (left instanceof ExSpec && right instanceof ExSpec)
					return ((ExSpec)left).compareTo((ExSpec)right);
				if (left instanceof Reaction && right instanceof ExSpec)
					return -1;
				if (left instanceof ExSpec && right instanceof Reaction)
					return 1;
				return 0;
			}
		});				
		
		return ret;		
	}

	private String d_bgName;
	private final FDSNameMap d_nameMap;
	private final PinConnectionRenderer d_pinConns;
	/**
	 * Becomes true once any reaction is rendered and is never reset by this class.
	 */
	private boolean d_simpleReacDefined;
	
	/**
	 * Filled by markDependency with species whose dependents need full output; render checks it
	 * for both output and lumping.
	 */
	private final List<ExSpec> d_requiresExplicit;
	/**
	 * Filled by markDependency with species referenced only through other species.
	 */
	private final List<ExSpec> d_lumpedComponentOnly;
}
