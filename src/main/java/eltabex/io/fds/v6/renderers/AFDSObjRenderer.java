package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.io.fds.IFDSRecordRenderer;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.util.Pair;

/**
 * Renders {@link FDSObject}-based objects by either merging or rasterizing them as specified by the
 * {@link eltabex.domain.rasterization.FDSRasterization} object that is given to this class upon construction.  Subclasses
 * need only implement the two renderBlock methods.
 * @param <T>  The type of {@link FDSObject} this class renders.
 */
public abstract class AFDSObjRenderer <T extends FDSObject> extends AFDS6Renderer {
	
	/**
	 * This is fixed at construction and decides both merging and which objects get rasterized.
	 */
	private final FDSRasterization r_raster;
	
	public AFDSObjRenderer (FDSRasterization raster) {
		r_raster = raster;
	}
	
	@Override
	public boolean render (IFDSRecordRenderer recRend, Collection<? extends IPyroObject> pyroObjs) {
		// The merged path skips super.render, so doneRendering is not called on it.
		if (r_raster.getRastOptions().mergeIdentical) {
			return renderMerged(recRend, pyroObjs);  // goes around rasterization call below
		} else {
			// super loops over the objects and calls the single-object render override below for
			// each one.
			return super.render(recRend, pyroObjs);  // come back around again and call render(recRend, pyrObj) for each object
		}
	}
	
	/**
	 * Renders the record for a single object that is not rasterized.
	 * @return  Whether or not the passed object was actually rendered.
	 */
	protected abstract boolean renderBlock (IFDSRecordRenderer recRend, T obj);
	
	/**
	 * Renders the record for a single block of geometry that may have several differing face properties.
	 * @param block  A regular block of geometry, oriented with sides toward the x, y, and z axes.
	 * @param objs  The original objects that generated the block.
	 * @param faces  The properties of the faces of the block.
	 * @return  Whether or not the passed geometry block was actually rendered.
	 */
	protected abstract boolean renderBlock (IFDSRecordRenderer recRend, AABoxGeom block, Collection<T> objs, FaceProps[] faces);
	
	/**
	 * Works like the render(IFDSRecordRenderer, Collection) method above, except that all objects to be rasterized are
	 * rasterized together, so that each resulting block is rendered with all of its source objects.
	 */
	private boolean renderMerged (IFDSRecordRenderer recRend, Collection<? extends IPyroObject> pyroObjs) {
		// separate out nonrasterized and rasterized objects
		boolean rendered = false;
		// Unrasterized objects are written at once in input order; rasterized blocks all follow
		// them.
		List<T> rasterizeThese = new ArrayList<>();
		for (IPyroObject pyroObj : pyroObjs) {
			// T erases to FDSObject, so this cast checks only that type.
			T fObj = (T)pyroObj;
			if (!r_raster.shouldRasterize(fObj)) {
				rendered |= renderBlock(recRend, fObj);
			} else {
				rasterizeThese.add(fObj);
			}
		}
		// defer to prop-specific implementation to write the rasterized blocks
		for (FDSObjectRasterization rast : r_raster.rasterize(rasterizeThese)) {
			// One source list is built per rasterization and shared by all of its blocks.
			Collection<T> renderSrcs = rast.sources.stream().map(o -> (T)o).collect(Collectors.toList());
			for (Pair<IGeom,FaceProps[]> p : rast.geoms) {
				rendered |= renderBlock(recRend, toBlock(p.v1), renderSrcs, p.v2);
			}
		}
		return rendered;
	}
	
	@Override
	protected boolean render (IFDSRecordRenderer recRend, IPyroObject pyroObj) {
		Collection<T> objs;
		T fObj = (T)pyroObj;
		if (!r_raster.shouldRasterize(fObj)) {
			return renderBlock(recRend, fObj);  // block is unrasterized
		} else {
			// defer to prop-specific implementation to write the rasterized blocks
			boolean rendered = false;
			FDSObjectRasterization rast = r_raster.rasterize(fObj);
			// Without merging, each block has this object as its only source.
			objs = Collections.singleton(fObj);
			for (Pair<IGeom,FaceProps[]> p : rast.geoms) {
				rendered |= renderBlock(recRend, toBlock(p.v1), objs, p.v2);
			}
			return rendered;
		}
	}
	
	/**
	 * Returns the geometry itself if it is already an {@link AABoxGeom}, otherwise a block spanning its bounding box.
	 */
	protected static AABoxGeom toBlock (IGeom geom) {
		// An existing AABoxGeom is returned itself, not copied.
		if (geom instanceof AABoxGeom) {
			return (AABoxGeom)geom;
		} else {
			AABox bb = geom.getBoundingBox(new AABox());
			// Any other shape is reduced to its bounding box, so its exact shape is not carried
			// into the block.
			return new AABoxGeom(bb.getMin(), bb.getMax(), 0);
		}
	}
	
}
