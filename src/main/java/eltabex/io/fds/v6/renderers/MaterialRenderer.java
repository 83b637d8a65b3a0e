/*
 * Materials are written in the order of the model's material manager. The conductivity and
 * specific heat go through renderVariant, which shares the ramp map with doneRendering: ramps
 * gathered while the MATL records are written are written together at the end, then dropped.
 * Reaction parameters are built in a ReactionArrays shaped by the MATL record spec's own array
 * fields, filled by reaction index, and put on the record in one step.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.IPyrolysis;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.ramp.Ramp;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

/**
 * Writes the MATL records of the materials the surfaces written are made of (and of those
 * written even when unused): their thermal properties (a conductivity or specific heat over
 * temperature as a ramp, written after the materials), radiative properties and reactions. A
 * liquid is written with its BOILING_TEMPERATURE, its heat of vaporization as
 * HEAT_OF_REACTION(1) and its vapor as SPEC_ID(1,1); a solid with its N_REACTIONS reactions,
 * the parameters of reaction j in element j of the reaction arrays, its yields in column j of
 * SPEC_ID, NU_SPEC, MATL_ID and NU_MATL, and its heat of combustion as
 * HEAT_OF_COMBUSTION(1,j).
 */
public class MaterialRenderer extends AFDS6Renderer {
	private final FDSNameMap d_nameMap;
	private final PinConnectionRenderer d_pinConns;
	/**
	 * Ramp map handed to renderVariant for each material, then written and emptied in
	 * doneRendering.
	 */
	private final Map<String, Ramp> d_ramps = new HashMap<String, Ramp>();

	public MaterialRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns) {
		d_nameMap = nameMap;
		d_pinConns = pinConns;
	}

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Material.class);
	}

	@Override
	public Collection<IPyroObject> sortPyroObjects(Collection<IPyroObject> objs) {
		// Objects not held by the material manager are placed after those it holds, in the order
		// given.
		return ModelOrder.sort(objs, PyroMod::getMaterialMgr);
	}

	@Override
	protected boolean render(IFDSRecordRenderer recRend, IPyroObject obj) {
		Material mat = (Material) obj;
		String name = mat.getName();
		FDSRenderRecord rec = FDS6Const.newRenderRecord("MATL");
		rec.setValue("ID", name);
		// FYI is only set when there is text; getFYI must not return null here.
		if (!mat.getFYI().isEmpty()) {
			rec.setValue("FYI", mat.getFYI());
		}
		rec.setValue("DENSITY", mat.getDensity());
		renderVariant(recRend, rec, d_nameMap, d_ramps, name, mat.getConductivity(), "CONDUCTIVITY",
				"CONDUCTIVITY_RAMP");
		renderVariant(recRend, rec, d_nameMap, d_ramps, name, mat.getSpecificHeat(), "SPECIFIC_HEAT",
				"SPECIFIC_HEAT_RAMP");
		rec.setValue("EMISSIVITY", Double.valueOf(mat.getEmissivity()), false);
		rec.setValue("ABSORPTION_COEFFICIENT", mat.getAbsorptionCoef(), false);

		IPyrolysis pyro = mat.getPyrolysis();
		// Any other pyrolysis, and a null one, leaves the record without reaction parameters.
		if (pyro instanceof LiquidPyrolysis) {
			renderLiquid(rec, (LiquidPyrolysis) pyro);
		} else if (pyro instanceof SolidPyrolysis) {
			renderReactions(rec, ((SolidPyrolysis) pyro).getReactions());
		}

		renderCustomFDSProps(rec, mat);
		recRend.render(rec, mat);
		return true;
	}

	@Override
	protected void doneRendering(IFDSRecordRenderer recRend) {
		// Clearing the map keeps ramps already written out of a later doneRendering.
		RampRenderer.render(recRend, d_ramps, d_pinConns);
		d_ramps.clear();
	}

	private static void renderLiquid(FDSRenderRecord rec, LiquidPyrolysis liquid) {
		rec.setValue("BOILING_TEMPERATURE", liquid.getBoilingTemp());
		// A liquid counts as a single reaction at index 0, so its vaporization heat, combustion
		// heat (0,0) and vapor yields (column 0) share that index.
		ReactionArrays arrs = new ReactionArrays(rec);
		arrs.heatOfReaction.set(0, liquid.getHeatOfVaporization());
		if (liquid.getHeatOfCombustion() != null) {
			arrs.heatOfCombustion.set(liquid.getHeatOfCombustion(), new int[] { 0, 0 });
		}
		arrs.addByproducts(liquid.getVapor(), 0);
		arrs.setTo(rec);
	}

	private static void renderReactions(FDSRenderRecord rec, List<SolidReaction> reactions) {
		// With no reactions, neither N_REACTIONS nor any reaction array is written.
		if (reactions.isEmpty()) {
			return;
		}
		rec.setValue("N_REACTIONS", Integer.valueOf(reactions.size()), false);
		ReactionArrays arrs = new ReactionArrays(rec);
		for (int j = 0; j < reactions.size(); j++) {
			SolidReaction r = reactions.get(j);
			SolidReaction.Rate rate = r.getRate();
			// Element j is set for one of the two rate forms, A and E or the reference-temperature
			// trio; a rate of another kind leaves those elements of reaction j unset.
			if (rate.d_spec instanceof SolidReaction.Rate.AESpec) {
				SolidReaction.Rate.AESpec ae = (SolidReaction.Rate.AESpec) rate.d_spec;
				arrs.a.set(j, ae.d_a);
				arrs.e.set(j, ae.d_e);
			} else if (rate.d_spec instanceof SolidReaction.Rate.RefSpec) {
				SolidReaction.Rate.RefSpec ref = (SolidReaction.Rate.RefSpec) rate.d_spec;
				arrs.refTemp.set(j, ref.d_refTemp);
				arrs.pyrolysisRange.set(j, ref.d_pyrolysisRange);
				arrs.heatingRate.set(j, ref.d_heatingRate);
			}
			// N_S is left unset where the exponent is 1, and N_T where it is 0.
			if (rate.d_massFracExponent != 1) {
				arrs.nS.set(j, Double.valueOf(rate.d_massFracExponent));
			}
			if (rate.d_tempExponent != 0) {
				arrs.nT.set(j, Double.valueOf(rate.d_tempExponent));
			}
			arrs.thresholdTemp.set(j, rate.d_thresholdTemp);
			arrs.heatOfReaction.set(j, r.getHeatOfReaction());
			if (r.getHeatOfCombustion() != null) {
				// Row 0, column j: the third reaction (j = 2) stores its heat of combustion at {0,
				// 2}.
				arrs.heatOfCombustion.set(r.getHeatOfCombustion(), new int[] { 0, j });
			}
			arrs.addByproducts(r.getByproducts(), j);
		}
		arrs.setTo(rec);
	}

	/** The array parameters of the reactions of a MATL record, filled by reaction. */
	private static final class ReactionArrays {
		/**
		 * Each array comes from the record spec's field of the same name, so its dimensions follow
		 * that spec.
		 */
		final FDSArray<Object> a, e, nS, nT, thresholdTemp, refTemp, pyrolysisRange, heatingRate, heatOfReaction;
		final FDSArray<Object> heatOfCombustion, specId, nuSpec, matlId, nuMatl;

		/**
		 * The arrays are not on the record yet; setTo must be called once they are filled, or none
		 * of them is written.
		 */
		ReactionArrays(FDSRenderRecord rec) {
			a = newArray(rec, "A");
			e = newArray(rec, "E");
			nS = newArray(rec, "N_S");
			nT = newArray(rec, "N_T");
			thresholdTemp = newArray(rec, "THRESHOLD_TEMPERATURE");
			refTemp = newArray(rec, "REFERENCE_TEMPERATURE");
			pyrolysisRange = newArray(rec, "PYROLYSIS_RANGE");
			heatingRate = newArray(rec, "HEATING_RATE");
			heatOfReaction = newArray(rec, "HEAT_OF_REACTION");
			heatOfCombustion = newArray(rec, "HEAT_OF_COMBUSTION");
			specId = newArray(rec, "SPEC_ID");
			nuSpec = newArray(rec, "NU_SPEC");
			matlId = newArray(rec, "MATL_ID");
			nuMatl = newArray(rec, "NU_MATL");
		}

		private static FDSArray<Object> newArray(FDSRenderRecord rec, String param) {
			// The cast assumes the spec declares each of these parameters as an array field.
			return ((FDSRecordSpec.ArrayFld) rec.getSpec().fields.get(param)).newArray();
		}

		/** The species and residues reaction j yields, in column j. */
		void addByproducts(ReacByproducts bp, int j) {
			// Species and residues are numbered separately from row 0, in the yield maps'
			// iteration order. For example, if reaction j = 1 yields two species, they go to
			// SPEC_ID/NU_SPEC {0,1} and {1,1}, and its first residue goes to MATL_ID/NU_MATL
			// {0,1}.
			int i = 0;
			for (Map.Entry<ExSpec, Double> y : bp.getSpeciesYields().entrySet()) {
				specId.set(y.getKey().getName(), new int[] { i, j });
				nuSpec.set(y.getValue(), new int[] { i, j });
				i++;
			}
			i = 0;
			for (Map.Entry<Material, Double> y : bp.getResidueYields().entrySet()) {
				matlId.set(y.getKey().getName(), new int[] { i, j });
				nuMatl.set(y.getValue(), new int[] { i, j });
				i++;
			}
		}

		/** Sets the arrays that have elements to the record. */
		void setTo(FDSRenderRecord rec) {
			rec.setValue("A", a);
			rec.setValue("E", e);
			rec.setValue("N_S", nS);
			rec.setValue("N_T", nT);
			rec.setValue("THRESHOLD_TEMPERATURE", thresholdTemp);
			rec.setValue("REFERENCE_TEMPERATURE", refTemp);
			rec.setValue("PYROLYSIS_RANGE", pyrolysisRange);
			rec.setValue("HEATING_RATE", heatingRate);
			rec.setValue("HEAT_OF_REACTION", heatOfReaction);
			rec.setValue("HEAT_OF_COMBUSTION", heatOfCombustion);
			rec.setValue("SPEC_ID", specId);
			rec.setValue("NU_SPEC", nuSpec);
			rec.setValue("MATL_ID", matlId);
			rec.setValue("NU_MATL", nuMatl);
		}
	}
}
