package eltabex.io.fds.v6.renderers;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;

/**
 * Writes the holes as HOLE records: a hole that is a block as its box, any
 * other as the blocks the rasterization turns it into, each with the hole's
 * ID, colour, evacuation role, custom parameters and the devices or controls
 * that switch it.
 */
public class HoleRenderer extends AFDSObjRenderer<IHole> {
	private final PinConnectionRenderer d_pinConns;

	public HoleRenderer(FDSRasterization rast, PinConnectionRenderer pinConns) {
		super(rast);
		d_pinConns = pinConns;
	}

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(IHole.class);
	}

	@Override
	protected boolean renderBlock(IFDSRecordRenderer recRend, IHole hole) {
		// A hole that is a block is written as one record of its own box.
		return renderBlock(recRend, hole.getGeom().flatten().getLocalGeom(), Collections.singleton(hole));
	}

	@Override
	protected boolean renderBlock(IFDSRecordRenderer recRend, AABoxGeom block, Collection<IHole> holes, FaceProps[] faces) {
		// HOLE records carry no per-face surfaces, so the face properties aren't written.
		return renderBlock(recRend, block, holes);
	}

	/** Writes a HOLE record of the block's box, with the properties of the first hole. */
	private boolean renderBlock(IFDSRecordRenderer recRend, IGeom block, Collection<IHole> holes) {
		// The collection must not be empty. The first hole's properties are written for the whole
		// block.
		IHole hole = holes.iterator().next();
		FDSRenderRecord rec = FDS6Const.newRenderRecord("HOLE");
		rec.setValue("ID", hole.getName());
		rec.setComment(hole.getDesc());
		// The record is written as the block's bounding box.
		renderAABox(rec, "XB", block.getBoundingBox(new AABox()));
		renderEvac(rec, "EVACUATION", "MESH_ID", hole.getEvac());
		renderColor(rec, hole.isVisible(), hole.getColors()[0], "RGB", "COLOR", "TRANSPARENCY");
		renderCustomFDSProps(rec, hole);

		// The record is marked to receive the device or control that drives the hole's input pin.
		d_pinConns.markForInputRetrieval(hole.getInputPin(), rec, "CTRL_ID", "DEVC_ID");
		d_pinConns.renderConnections(recRend, hole);
		return true;
	}
}
