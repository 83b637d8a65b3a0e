package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.InitRegion;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.geometry.AABox;

/**
 * Writes the initial regions as INIT records: ID, box (XB), temperature,
 * density, the species' mass fractions (SPEC_ID, MASS_FRACTION) and the
 * region's custom parameters. The species are written by the species
 * renderer, which renders the species the regions depend on explicitly.
 */
public class InitRenderer extends AFDS6Renderer {

	/**
	 * @param exspecRdr the species renderer (a region names its species; they are written there)
	 * @param pinConns the signal connections (a region has no input)
	 */
	public InitRenderer(ExSpecRenderer exspecRdr, PinConnectionRenderer pinConns) {
	}

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(InitRegion.class);
	}

	@Override
	protected boolean render(IFDSRecordRenderer recRend, IPyroObject pyroObj) {
		InitRegion region = (InitRegion) pyroObj;
		FDSRenderRecord rec = FDS6Const.newRenderRecord("INIT");
		rec.setValue("ID", region.getName());
		// The region is written as the bounding box of its box.
		renderAABox(rec, "XB", region.getBox().getBoundingBox(new AABox()));
		rec.setValue("TEMPERATURE", region.getTemperature());
		rec.setValue("DENSITY", region.getDensity());

		List<String> ids = new ArrayList<String>();
		List<Double> fractions = new ArrayList<Double>();
		// Both lists are filled from the same pass over the map, so element k of SPEC_ID and
		// element k of MASS_FRACTION belong together. An empty map gives empty lists.
		for (Map.Entry<ExSpec, Double> e : region.getMassFractions().entrySet()) {
			ids.add(e.getKey().getName());
			fractions.add(e.getValue());
		}
		rec.setValue("SPEC_ID", ids);
		rec.setValue("MASS_FRACTION", fractions);

		renderCustomFDSProps(rec, region);
		recRend.render(rec, region);
		return true;
	}
}
