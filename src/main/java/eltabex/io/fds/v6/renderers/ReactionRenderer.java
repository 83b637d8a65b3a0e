package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.reaction.Reaction;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitDouble;

/**
 * Writes the REAC records of the reactions it is given (of a model's file: the active reaction,
 * the one FDS burns, and those written though inactive; of copied reactions: each): the fuel (with
 * its atoms when FDS defines the fuel from them, or when they are given), yields, energy release,
 * radiative fraction, extinction parameters and custom parameters.
 */
public class ReactionRenderer extends AFDS6Renderer {
	public ReactionRenderer() {
	}

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Reaction.class);
	}

	/** The active reaction first: FDS reads the first REAC record as the reaction it burns. */
	@Override
	public Collection<IPyroObject> sortPyroObjects(Collection<IPyroObject> pyroObjs) {
		List<IPyroObject> sorted = new ArrayList<IPyroObject>(pyroObjs);
		// Boolean orders false before true, so the active reaction comes first; the sort is
		// stable, so the others keep their order.
		sorted.sort(Comparator.comparing(o -> !((Reaction) o).isActive()));
		return sorted;
	}

	@Override
	protected boolean render(IFDSRecordRenderer recRend, IPyroObject obj) {
		Reaction reac = (Reaction) obj;
		FDSRenderRecord rec = FDS6Const.newRenderRecord("REAC");
		rec.setValue("ID", reac.getName());
		// FYI is written only when it is not empty.
		if (!reac.getFYI().isEmpty()) {
			rec.setValue("FYI", reac.getFYI());
		}

		ExSpec fuel = reac.getFuel();
		if (fuel != null) {
			rec.setValue("FUEL", fuel.getName());
		}
		// The atoms are needed when there is no fuel species, or when the fuel is implicit and FDS
		// builds it from them.
		boolean atoms = fuel == null || fuel.getType() == ExSpec.TYPE_IMPLICIT;
		renderAtoms(rec, "C", reac.getC(), atoms);
		renderAtoms(rec, "H", reac.getH(), atoms);
		renderAtoms(rec, "O", reac.getO(), atoms);
		renderAtoms(rec, "N", reac.getN(), atoms);

		rec.setValue("CO_YIELD", Double.valueOf(reac.getCOYield()), false);
		rec.setValue("SOOT_YIELD", Double.valueOf(reac.getSootYield()), false);
		rec.setValue("SOOT_H_FRACTION", Double.valueOf(reac.getSootHFraction()), false);

		// Written only for the heat-of-combustion energy type with a constant value; otherwise it
		// is left out.
		if (reac.getEnergyType() == Reaction.EnergyRelease.HEAT_OF_COMBUSTION && reac.getHeatOfCombustion().isConstant()) {
			rec.setValue("HEAT_OF_COMBUSTION", reac.getHeatOfCombustion().val);
		}
		rec.setValue("EPUMO2", reac.getEpumo2(), false);
		if (reac.getRadiativeFraction().isConstant()) {
			// The constant's value is taken as a UnitDouble and written dimensionless (Unit.ONE).
			rec.setValue("RADIATIVE_FRACTION", Double.valueOf(((UnitDouble) reac.getRadiativeFraction().val).getValue(Unit.ONE)));
		}
		if (reac.getAutoIgnitionTemp().isConstant()) {
			rec.setValue("AUTO_IGNITION_TEMPERATURE", reac.getAutoIgnitionTemp().val);
		}
		rec.setValue("CRITICAL_FLAME_TEMPERATURE", reac.getCritFlameTemp(), false);
		rec.setValue("SUPPRESSION", Boolean.valueOf(reac.allowSuppression()), false);
		rec.setValue("IDEAL", Boolean.valueOf(reac.isIdeal()), false);

		renderCustomFDSProps(rec, reac);
		recRend.render(rec, reac);
		return true;
	}

	/** The number of atoms of the element in the fuel: when FDS needs it, or when not 0. */
	private static void renderAtoms(FDSRenderRecord rec, String param, double n, boolean needed) {
		// Not needed and 0: left out. Not needed and nonzero: still written.
		if (needed || n != 0) {
			rec.setValue(param, Double.valueOf(n));
		}
	}
}
