package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Vent;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

/**
 * Reads the VENT records into vents: a flat patch (XB), or a plane across the
 * whole domain (PBX, PBY, PBZ), or a face of the domain (MB: XMIN ... ZMAX),
 * the domain being the box around the meshes read before; its surface
 * (SURF_ID, default: the default surface), colour, orientation (IOR), point
 * XYZ with the circle (RADIUS) and the fire spread (SPREAD_RATE) it centres,
 * louver direction (UVW), outside conditions of an open vent (TMP_EXTERIOR,
 * DYNAMIC_PRESSURE), texture origin, evacuation role and the devices or
 * controls that open and close it (DEVC_ID, CTRL_ID). The other parameters
 * (OUTLINE, PRESSURE_RAMP, ...) are kept as the vent's custom parameters.
 * The HVAC parser finds the vents by their records ({@link #getVentMap()}).
 */
public class VentParser extends AFDSObjParser {
	private static final String[] s_boundaries = { "XMIN", "XMAX", "YMIN", "YMAX", "ZMIN", "ZMAX" };
	private static final String[] s_planes = { "PBX", "PBY", "PBZ" };

	private final PinConnParser d_pinConns;
	private final Map<FDSParseRecord, Vent> d_ventMap = new LinkedHashMap<FDSParseRecord, Vent>();

	public VentParser(FDS6ParsingInfo info, PinConnParser pinConns) {
		super(info);
		d_pinConns = pinConns;
	}

	/** The vent made of each VENT record (the first copy, for a record with MULT_ID), in file order. */
	public Map<FDSParseRecord, Vent> getVentMap() {
		return Collections.unmodifiableMap(d_ventMap);
	}

	@Override
	public void getRecordTypes(Set<String> recordTypes) {
		recordTypes.add("VENT");
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		int ior = parseOrientation(rec);
		// A negative IOR builds the rectangle facing the other way; the sign is all that reaches
		// the geometry here.
		boolean flipped = ior < 0;

		String mb = null;
		int planeAxis = -1;
		AARectangle rect;
		if (rec.contains("XB")) {
			UnitPoint3D[] corners = parseXB(rec, "VENT", "XB", true);
			// A box that fails the flatness check is not turned into a vent: returning false keeps
			// the record as it is instead of failing the file.
			if (countDimensions(corners[0], corners[1]) == 0) {
				addWarning(rec, Intl.intl("VENT is not flat: XB must have equal bounds along one axis."),
						Intl.intl("Adding VENT to additional records section."));
				return false;
			}
			rect = AARectangle.construct(corners[0].getPoint3dValue(Geometry.LU),
					corners[1].getPoint3dValue(Geometry.LU), flipped);
		} else {
			// XB wins over the planes, and the first of PBX, PBY, PBZ given wins over the later
			// ones: the loop stops at the first.
			for (int axis = 0; axis < 3 && planeAxis < 0; axis++) {
				if (rec.contains(s_planes[axis])) {
					planeAxis = axis;
				}
			}
			// MB is read only when no plane is given; trimmed and upper-cased so that " ymax"
			// matches YMAX.
			if (planeAxis < 0 && rec.contains("MB")) {
				mb = rec.getString("MB").trim().toUpperCase();
			}
			if (planeAxis < 0 && mb == null) {
				throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s must specify geometry."), "VENT"));
			}
			// The domain is the box around the meshes read so far, so a VENT placed on it must
			// come after a MESH.
			AABox domain = getDomainBounds();
			if (domain == null) {
				addWarning(rec, Intl.intl("VENT placed on the domain, but no MESH comes before it."),
						Intl.intl("Adding VENT to additional records section."));
				return false;
			}
			Point3d lo = domain.getMin(), hi = domain.getMax();
			int axis = planeAxis;
			double val;
			if (planeAxis >= 0) {
				val = rec.getUnitDouble(s_planes[planeAxis]).getValue(Geometry.LU);
			} else {
				int side = -1;
				for (int i = 0; i < s_boundaries.length; i++) {
					if (s_boundaries[i].equals(mb)) {
						side = i;
					}
				}
				if (side < 0) {
					throw new FDSRecordFormatException(rec, String.format(Intl.intl("Invalid value for %1$s: %2$s."), "MB", mb));
				}
				// Faces come in min/max pairs per axis: YMAX (index 3) gives axis 1 and, being
				// odd, the upper bound.
				axis = side / 2;
				val = get(side % 2 == 0 ? lo : hi, axis);
			}
			set(lo, axis, val);
			set(hi, axis, val);
			// Both corners are set to the same value along the axis, flattening the domain box:
			// PBY=2 on a domain spanning y 0..5 gives a rectangle at y=2 across x and z.
			rect = AARectangle.construct(lo, hi, flipped);
		}

		Surface surf = getSurfaceSafe(rec, rec.getString("SURF_ID"), s -> true);
		String name = generateName(rec, "ID", Intl.intl("Vent"));
		Vent vent = new Vent(name, GeomNodeUtil.newNode(rect), surf);
		vent.setDesc(rec.getComment());
		// Only one of MB and the plane axis is kept; an XB vent gets neither.
		if (mb != null) {
			vent.setMeshBoundary(mb);
		} else if (planeAxis >= 0) {
			vent.setPlaneAxis(planeAxis);
		}
		vent.setOrientation(ior);

		Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
		// INVISIBLE_COLOR is matched by identity; an invisible vent keeps no colour.
		if (color == INVISIBLE_COLOR) {
			vent.setVisible(false);
			color = null;
		}
		vent.setColors(new Color[] { color });

		vent.setCenter(parseLoc(rec, "VENT", "XYZ", false, false));
		vent.setRadius(rec.getUnitDouble("RADIUS"));
		vent.setFireSpreadRate(rec.getUnitDouble("SPREAD_RATE"));
		vent.setLouver(parseVector(rec, "UVW"));
		// Open properties are made only when one of the two is given, so other vents have none.
		if (rec.contains("TMP_EXTERIOR") || rec.contains("DYNAMIC_PRESSURE")) {
			vent.setOpenProps(new Vent.OpenProps(rec.getUnitDouble("TMP_EXTERIOR"),
					rec.getUnitDouble("DYNAMIC_PRESSURE")));
		}
		// The lower corner of the vent's rectangle is the reference point passed for
		// TEXTURE_ORIGIN.
		vent.setTextureOrigin(parseTexLoc(rec, rect.getBoundingBox(new AABox()).getMin(), "VENT", "TEXTURE_ORIGIN"));
		vent.setEvac(parseEvac(rec, "ID", "MESH_ID"));

		CustomFDSProps custom = getCustomVals(rec);
		vent.setCustomFDSProps("VENT", custom);
		// A record with leftover parameters is listed among the extracted unsupported records too.
		if (!custom.isEmpty()) {
			getResult().extractedUnsupportedRecs.add(rec);
		}

		Pair<String, List<Vent>> copies = applyMult(rec, "MULT_ID", vent);
		for (Vent copy : copies.v2) {
			// The original is one of the copies and already has its geometry; only the others are
			// rebuilt on their bounds.
			if (copy != vent) {
				copy.setGeom(GeomNodeUtil.newNode(copyGeom(vent, CopyBounds.of(copy), flipped)));
			}
			markSingleInputForRetrieval(rec, copy, d_pinConns, "DEVC_ID", "CTRL_ID");
		}
		if (!copies.v2.isEmpty()) {
			// Only the first copy is mapped to the record, so the HVAC parser finds one vent per
			// VENT record.
			d_ventMap.put(rec, copies.v2.get(0));
		}
		addObjects(copies.v1, copies.v2);
		return true;
	}

	/**
	 * The geometry of a copy of the vent that a MULT record places on the
	 * bounds: the vent's orientation, louver and radius stay as they are, and
	 * its point XYZ moves with the copy's lower corner, as FDS moves it.
	 */
	private static IGeom copyGeom(Vent vent, AABox bounds, boolean flipped) {
		AARectangle rect = AARectangle.construct(bounds.getMin(), bounds.getMax(), flipped);
		IGeom geom = vent.getGeom().flatten().getLocalGeom();
		// A vent without point, louver or radius data keeps just the plain rectangle.
		if (!(geom instanceof Vent.VentGeom)) {
			return rect;
		}
		Vent.VentGeom vg = (Vent.VentGeom) geom;
		Point3d source = null;
		if (vg.source != null) {
			// The point moves by the copy's lower corner less the vent's: vent min (0,0,0), point
			// (1,1,0), copy min (2,0,0) gives (3,1,0).
			source = new Point3d(vg.source);
			source.add(bounds.getMin());
			source.sub(vent.getBounds().getMin());
			// rounded as CopyBounds rounds the copy's bounds, so that it reads back the same
			source.set(Math.round(source.x * 1e9) / 1e9, Math.round(source.y * 1e9) / 1e9,
					Math.round(source.z * 1e9) / 1e9);
		}
		return new Vent.VentGeom(rect, vg.normal, source, vg.louver, vg.radius);
	}

	/** The record's direction (three numbers, those not given 0), or null when it gives none. */
	private static Vector3d parseVector(FDSParseRecord rec, String param) {
		if (!rec.contains(param)) {
			return null;
		}
		FDSArray<Double> arr = rec.getArray(param, false);
		double[] v = new double[3];
		// At most three values are read; missing or null ones are 0, so UVW=1 gives (1,0,0).
		for (int i = 0; i < 3 && i < arr.size(); i++) {
			Double d = arr.get(i);
			v[i] = d == null ? 0 : d;
		}
		return new Vector3d(v);
	}

	/** The record's IOR, or 0 when it gives none (or one FDS doesn't know: with a warning). */
	private int parseOrientation(FDSParseRecord rec) {
		Integer ior = rec.getInteger("IOR", false);
		if (ior == null) {
			return 0;
		}
		// Only ±1, ±2 and ±3 are kept.
		if (ior == 0 || Math.abs(ior) > 3) {
			addWarning(rec, String.format(Intl.intl("Invalid value for %1$s: %2$s."), "IOR", ior),
					Intl.intl("Ignoring IOR."));
			return 0;
		}
		return ior;
	}

	/** The box around the meshes read so far, or null when there are none. */
	private AABox getDomainBounds() {
		List<Grid> meshes = getContainer().getGridManager().flatten();
		if (meshes.isEmpty()) {
			return null;
		}
		AABox box = new AABox();
		for (Grid mesh : meshes) {
			box.add(mesh.getBounds());
		}
		return box;
	}

	private static double get(Point3d p, int axis) {
		return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
	}

	private static void set(Point3d p, int axis, double val) {
		if (axis == 0) {
			p.x = val;
		} else if (axis == 1) {
			p.y = val;
		} else {
			p.z = val;
		}
	}
}
