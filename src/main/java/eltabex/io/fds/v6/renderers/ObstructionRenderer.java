/*
 * Builds FDS "OBST" records for obstructions. The public renderBlock fills in the ID, the XB box,
 * evacuation, color, option flags, bulk density, surface ids, texture origin and custom
 * properties, then passes the input pin and connections to the PinConnectionRenderer. The two
 * overrides convert rasterized face properties, or one obstruction's own geometry, colors and
 * surfaces, into arguments for that method. Surfaces are reordered by each face's outward normal
 * before SURF_ID, SURF_IDS or SURF_ID6 is chosen. Each record gets a running index, which is
 * stored against every obstruction that fed it.
 */
package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;

public class ObstructionRenderer extends AFDSObjRenderer<IObstruction> {
	private final PinConnectionRenderer d_pinConns;
	
	/**
	 * For each obstruction, holds the index of every record it contributed to, kept in insertion
	 * order. An obstruction split over several blocks collects several indices, and a block shared
	 * by several obstructions adds the same index to each of them.
	 */
	private final Map<IObstruction, List<Integer>> d_obstIxes = new LinkedIdentityHashMap<>();
	/**
	 * Index for the next record; it advances once per public renderBlock call, however many
	 * obstructions share the block.
	 */
	private int d_obstIx = 0;
	
	public ObstructionRenderer(FDSRasterization rast, PinConnectionRenderer pconn) {
		super(rast);
		d_pinConns = pconn;
	}
	
	/**
	 * Returns the field itself, so callers also see entries added after the call.
	 */
	public Map<IObstruction, List<Integer>> getObstIxes() {
		return d_obstIxes;
	}
	
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> dest) {
		dest.add(IObstruction.class);
	}
	
	@Override
	protected boolean renderBlock(IFDSRecordRenderer renderer, AABoxGeom block, Collection<IObstruction> cubes, FaceProps[] faceProps) {
		// Splits the per-face properties into parallel arrays indexed by face, as the public
		// renderBlock expects.
		Color[] colors = new Color[faceProps.length];
		Surface[] surfs = new Surface[faceProps.length];
		for (int ixFace = 0; ixFace < faceProps.length; ++ixFace) {
			colors[ixFace] = faceProps[ixFace].color;
			surfs[ixFace] = faceProps[ixFace].surface;
		}
		
		return renderBlock(renderer, block, cubes, colors, surfs);
	}

	@Override
	protected boolean renderBlock(IFDSRecordRenderer renderer, IObstruction block) {
		// Passes the flattened local geometry, which need not be an AABoxGeom; swizzleSurfs then
		// derives face order from normals instead of face names.
		return renderBlock(renderer, block.getGeom().flatten().getLocalGeom(), Collections.singleton(block), block.getColors(), block.getSurfaces());
	}
	
	public boolean renderBlock(IFDSRecordRenderer renderer, IGeom block, Collection<IObstruction> cubes, Color[] colors, Surface[] surfs) {
		// cubes must not be empty, or next() throws; only this first obstruction supplies name,
		// flags, pins and other shared values.
		IObstruction obst = cubes.iterator().next(); // For getting common properties
		final FDSRenderRecord rec = FDS6Const.newRenderRecord("OBST");
		
		rec.setValue("ID", obst.getName());
		rec.setComment(obst.getDesc());
		renderAABox(rec, "XB", block.getBoundingBox(new AABox()));
		
		renderEvac(rec, "EVACUATION", "MESH_ID", obst.getEvac());
		
		// Only face 0's color and surface set the record's single color.
		final Color ambientColor = resolveSurfaceColor(colors[0], surfs[0]);
		
		renderColor(rec, obst.isVisible(), ambientColor, "RGB", "COLOR", "TRANSPARENCY");
		
		// Each option is read with its own single-bit mask: 4, 1, 8, 16, 32 and 64.
		rec.setValue("PERMIT_HOLE",       obst.getOptions(4),     false);
		rec.setValue("THICKEN",           obst.getOptions(1),     false);
		rec.setValue("ALLOW_VENT",        obst.getOptions(8),     false);
		rec.setValue("BNDF_OBST",         obst.getOptions(16),    false);
		rec.setValue("OUTLINE",           obst.getOptions(32),    false);
		rec.setValue("REMOVABLE",         obst.getOptions(64),    false);
		
		UnitDouble bulkDensity = obst.getBulkDensity();
		if (bulkDensity != null) {
			rec.setValue("BULK_DENSITY", bulkDensity, false);
		}
		
		fillMaterialRecords(block, surfs, rec);
		
		renderTextureOrigin(rec, "TEXTURE_ORIGIN", obst, obst.getTextureOrigin());
		
		renderCustomFDSProps(rec, obst);

		d_pinConns.markForInputRetrieval(obst.getInputPin(), rec, "CTRL_ID", "DEVC_ID");
		
		d_pinConns.renderConnections(renderer, obst);
		
		for (IObstruction each : cubes) {
			// Every obstruction in the block gets the same index; the counter then advances once
			// after the loop.
			d_obstIxes.computeIfAbsent(each, (k) -> new ArrayList<>()).add(d_obstIx);
		}
		++d_obstIx;
		
		return true;
	}
	
	protected static void fillMaterialRecords(IGeom geom, Surface[] surfs, FDSRenderRecord rec) {
		// One surface, or six identical ones, needs only a plain SURF_ID.
		if (surfs.length == 1 || GeomUtil.isUniform(surfs)) {
			rec.setValue("SURF_ID", surfs[0].getName());
		} else {
			assert(surfs.length == 6);
			
			// Reordering can reveal uniformity that face order hid, so uniformity is tested again
			// afterwards.
			surfs = swizzleSurfs(geom, surfs);
			
			if (GeomUtil.isUniform(surfs)) {
				rec.setValue("SURF_ID", surfs[0].getName());
			} else {
				// When slots 0 to 3 share a surface, a three-entry array is written: slot 5, the
				// shared slot 0 surface, then slot 4.
				if (surfs[0] == surfs[1] && surfs[0] == surfs[2] && surfs[0] == surfs[3]) {
					FDSArray arr = new FDSArray(
						surfs[5].getName(),
						surfs[0].getName(),
						surfs[4].getName()
					);
					
					rec.setValue("SURF_IDS", arr);
				} else {
					FDSArray arr = new FDSArray(
						surfs[0].getName(),
						surfs[1].getName(),
						surfs[2].getName(),
						surfs[3].getName(),
						surfs[4].getName(),
						surfs[5].getName()
					);
					
					rec.setValue("SURF_ID6", arr);
				}
			}
		}
	}
	
	private static Surface[] swizzleSurfs(IGeom geom, Surface[] surfs) {
		// A null normal array leaves the surfaces in their given order.
		final int[] fdsVecs = getFDSFaceNormals(geom);
		if (fdsVecs == null) {
			return surfs;
		}
		
		assert(fdsVecs.length == surfs.length);
		
		Surface[] surfsFDS = new Surface[surfs.length];
		
		for (int ixFace = 0; ixFace < surfsFDS.length; ++ixFace) {
			final int fdsVec = fdsVecs[ixFace];
			if (fdsVec == 0) {
				continue;
			}
			// Faces coded 0 are skipped; if two faces map to the same slot, the later face wins.
			surfsFDS[getFDSIndex(fdsVec)] = surfs[ixFace];
		}
		
		// Faces without a usable normal fall back to the first surface
		for (int ixFace = 0; ixFace < surfsFDS.length; ++ixFace) {
			if (surfsFDS[ixFace] == null) {
				surfsFDS[ixFace] = surfs[0];
			}
		}
		
		return surfsFDS;
	}
	
	/**
	 * Maps a signed code k to slot 2(|k|-1) when negative and 2|k|-1 when positive, for example -2
	 * to 2 and 3 to 5.
	 */
	private static int getFDSIndex(int fdsNormal) {
		switch (fdsNormal) {
			case -1: return 0;
			case 1: return 1;
			case -2: return 2;
			case 2: return 3;
			case -3: return 4;
			case 3: return 5;
		}
		
		return -1;
	}
	
	private static int[] getFDSFaceNormals(IGeom geom) {
		if (geom instanceof AABoxGeom) {
			return getFDSFaceNormals((AABoxGeom)geom);
		} else {
			return getGeneralFDSFaceNormals(geom);
		}
	}
	
	private static int[] getGeneralFDSFaceNormals(IGeom geom) {
		// The bounding-box center serves as the interior point that tells a face's outward side
		// from its inward side.
		final Point3d center = geom.getBoundingBox(new AABox()).getCenter();

		final List<IFace> faces = thunderheadeng.geometry.objs.GeomUtil.explode(geom, IFace.class);
		assert(faces.size() == 6);

		final Vector3d[] fdsVecs = new Vector3d[faces.size()];
		
		for (int ixFace = 0; ixFace < faces.size(); ++ixFace) {
			assert(faces.get(ixFace) instanceof IPolygon);
			IPolygon face = (IPolygon)faces.get(ixFace);
			
			Vector3d normal = face.getNormal(true);
			if (normal.lengthSquared() > 0.0) {
				final Plane3d fp = new Plane3d(normal, face.getPoint(0, 0));
				final double signedDisToCenter = fp.dot(center);

				// If the distance to the center is positive, then the face normal points inward
				if (signedDisToCenter > 0.0) {
					normal = Util3D.negate(normal);
				}
				fdsVecs[ixFace] = normal;
			} else {
				// A zero-length normal becomes code 0 below, so swizzleSurfs fills that slot with
				// the first surface.
				fdsVecs[ixFace] = null;
			}
		}
		
		int[] result = new int[fdsVecs.length];

		for (int ixFace = 0; ixFace < fdsVecs.length; ++ixFace) {
			if (fdsVecs[ixFace] == null) {
				result[ixFace] = 0;
			} else {
				result[ixFace] = eltabex.io.fds.v6.common.GeomUtil.toFDSVec(fdsVecs[ixFace]);
			}
		}
		
		return result;
	}
	
	private static int[] getFDSFaceNormals(AABoxGeom box) {
		// Boxes need no geometry: each face's name index converts directly to a signed code.
		final int[] ixes = box.getIndexToNameFaceOrder();
		
		int[] fdsVecs = new int[ixes.length];
		for (int ixFace = 0; ixFace < ixes.length; ++ixFace) {
			fdsVecs[ixFace] = boxNameToFDSVec(ixes[ixFace]);
		}
		
		return fdsVecs;
	}
	
	/**
	 * Name indices 0 to 5 map to -1, 1, -2, 2, -3, 3; any other value gives 0, which swizzleSurfs
	 * treats as having no normal.
	 */
	private static int boxNameToFDSVec(int fdsNormal) {
		switch (fdsNormal) {
			case 0: return -1;
			case 1: return 1;
			case 2: return -2;
			case 3: return 2;
			case 4: return -3;
			case 5: return 3;
		}
		
		return 0;
	}
}
