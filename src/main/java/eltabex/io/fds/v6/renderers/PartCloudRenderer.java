package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.geom.PartCloud;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.geometry.AABox;

/**
 * Writes the INIT records of the particle clouds: the cloud's name as ID (as the records of
 * initial regions and obstructions, IDs that need not be unique), the box (XB), the particles
 * (PART_ID), their number (N_PARTICLES, or N_PARTICLES_PER_CELL), MASS_PER_VOLUME, DT_INSERT
 * and the custom parameters.
 */
public class PartCloudRenderer extends AFDS6Renderer {
	/**
	 * A cloud's record refers to no ramp and has no input: it needs neither the IDs of the
	 * file's records nor the renderer of signal connections.
	 */
	public PartCloudRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns) {
	}

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(PartCloud.class);
	}

	@Override
	protected boolean render(IFDSRecordRenderer recRend, IPyroObject obj) {
		PartCloud cloud = (PartCloud) obj;
		// A cloud is written as an INIT record, like an initial region, but with particles.
		FDSRenderRecord rec = FDS6Const.newRenderRecord("INIT");
		rec.setValue("ID", cloud.getName());
		renderAABox(rec, "XB", cloud.getBox().getBoundingBox(new AABox()));
		rec.setValue("PART_ID", cloud.getParticle().getName());
		// Only one of the two counts is written, chosen by isPerCell.
		rec.setValue(cloud.isPerCell() ? "N_PARTICLES_PER_CELL" : "N_PARTICLES", Integer.valueOf(cloud.getCount()));
		rec.setValue("MASS_PER_VOLUME", cloud.getMassPerVolume());
		rec.setValue("DT_INSERT", cloud.getDtInsert());
		renderCustomFDSProps(rec, cloud);
		recRend.render(rec, cloud);
		return true;
	}
}
