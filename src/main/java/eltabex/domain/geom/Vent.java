package eltabex.domain.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.Geometry;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * An FDS VENT: a flat patch of a surface on a boundary of the model. Its place
 * is its geometry (XB), or, when it was given so, a plane across the whole
 * domain (PBX, PBY, PBZ) or a face of the domain (MB). A rectangular vent's
 * geometry is a {@link VentGeom}, which carries what moves with the vent: the
 * way it faces (IOR), its point XYZ (where a fire spreading over it starts,
 * and the centre of a circular vent), the direction of a louvered vent's flow
 * (UVW) and the radius of a circular vent (RADIUS). The vent also has the
 * rate at which a fire spreads over it (SPREAD_RATE), the outside conditions
 * of an open vent (TMP_EXTERIOR, DYNAMIC_PRESSURE) and where its texture
 * starts (TEXTURE_ORIGIN).
 */
public class Vent extends AFDSObject implements ISurfObj {
	private static final long serialVersionUID = 1L;

	/** Any surface may be applied to a vent. */
	private static final Predicate<Surface> s_surfFilter = s -> true;

	private IGeomNode d_geom;
	private Surface d_surface;
	/**
	 * Never null to start with; a new vent's texture starts at the world origin.
	 */
	private TexOrigin d_texOrigin = TexOrigin.defaultWorld();
	/** The face of the domain the vent covers (MB: XMIN, XMAX, ... ZMAX), or null. */
	private String d_meshBoundary;
	/** The axis of the domain-wide plane the vent is (PBX 0, PBY 1, PBZ 2), or -1. */
	private int d_planeAxis = -1;
	/** The rate at which a fire spreads over the vent from its point XYZ (SPREAD_RATE), or null. */
	private UnitDouble d_spreadRate;
	/** The outside conditions of an open vent, or null for FDS's defaults. */
	private OpenProps d_openProps;

	public Vent(String name, IGeomNode geom, Surface surface) {
		super(name);
		d_geom = geom;
		d_surface = surface;
	}

	/**
	 * A rectangular vent over which, when spreadRate is not null, a fire
	 * spreads from the source point.
	 *
	 * @param spreadRate the rate at which the fire spreads (SPREAD_RATE), or null
	 * @param spreadSource the point the fire spreads from (XYZ, in {@link Geometry#LU}), or null
	 */
	public Vent(String name, Surface surface, AARectangle rect, UnitDouble spreadRate, Point3d spreadSource) {
		// Only the source point is given; the normal, louver and radius start as null. The rate is
		// not checked against the surface here.
		this(name, GeomNodeUtil.newNode(new VentGeom(rect, null, spreadSource, null, null)), surface);
		d_spreadRate = spreadRate;
	}

	/** Whether a fire may spread over a vent of the surface: whether the surface burns. */
	public static boolean isValidFireSpreadSurf(Surface surf) {
		if (surf == null)
			return false;
		ISurfDesc desc = surf.getSurfDesc();
		// A null surface, or a description of any other kind, gives false.
		return desc instanceof BurnerSurfDesc || desc instanceof GeneralSurfDesc;
	}

	@Override
	public IGeomNode getGeom() {
		return d_geom;
	}

	/**
	 * Places the vent. When its bounds change it is then given by its
	 * geometry, no longer by a plane or face of the domain.
	 */
	@Override
	public void setGeom(IGeomNode geom) {
		// At most one of the mesh boundary and the plane axis is set, and both are cleared once
		// the bounds move. The same bounds, for example a new texture, keep them. The first
		// geometry always clears them.
		if (d_geom == null || !sameBounds(d_geom, geom)) {
			d_meshBoundary = null;
			d_planeAxis = -1;
		}
		d_geom = geom;
		changedEvt();
	}

	private static boolean sameBounds(IGeomNode a, IGeomNode b) {
		AABox ba = a.getBoundingBox(new AABox()), bb = b.getBoundingBox(new AABox());
		// The corners are compared exactly, so even the smallest move counts as a change.
		return ba.getMin().equals(bb.getMin()) && ba.getMax().equals(bb.getMax());
	}

	/**
	 * The vent's rectangle with what moves with it (a plain rectangle is
	 * taken as one with nothing more), or null when the vent's geometry is not
	 * one rectangle.
	 */
	private VentGeom getVentGeom() {
		if (d_geom == null)
			return null;
		// Only the flattened node's own geometry is looked at.
		IGeom g = d_geom.flatten().getLocalGeom();
		if (g instanceof VentGeom)
			return (VentGeom) g;
		// A plain rectangle is wrapped for reading only; it is stored as a VentGeom only when a
		// setter changes something.
		if (g instanceof AARectangle)
			return new VentGeom((AARectangle) g, null, null, null, null);
		return null;
	}

	/** The vent's rectangle, to be changed; a vent that isn't one rectangle can't have what a VentGeom carries. */
	private VentGeom getVentGeomToChange() {
		VentGeom g = getVentGeom();
		if (g == null)
			throw new IllegalStateException("Vent " + getName() + " is not a rectangle.");
		return g;
	}

	/** Replaces the vent's rectangle, keeping the elements (texture coordinates) of its face. */
	private void setVentGeom(VentGeom g) {
		// d_geom is non-null here, because getVentGeomToChange has already thrown for a null
		// geometry.
		d_geom = GeomNodeUtil.newNode(g, d_geom.flatten().getLocalElements());
		changedEvt();
	}

	public Surface getSurface() {
		return d_surface;
	}

	public void setSurface(Surface surface) {
		// The surface is compared by identity.
		if (surface == d_surface)
			return;
		d_surface = surface;
		changedEvt();
	}

	@Override
	public Surface[] getSurfaces() {
		return new Surface[] { d_surface };
	}

	@Override
	public void setSurfaces(Surface[] surfs) {
		// Only the first surface is used; an empty array fails.
		setSurface(surfs[0]);
	}

	@Override
	public Predicate<Surface> getSurfFilter() {
		return s_surfFilter;
	}

	/** A vent is one face. */
	@Override
	public int getNumFaces() {
		return 1;
	}

	@Override
	public TexOrigin getTextureOrigin() {
		return d_texOrigin;
	}

	@Override
	public void setTextureOrigin(TexOrigin origin) {
		// The origin is compared by value, so an equal origin raises no event.
		if (d_texOrigin.equals(origin))
			return;
		d_texOrigin = origin;
		changedEvt();
	}

	/**
	 * Sets the texture coordinate sets of the vent's face, by set name. A
	 * null or default mapper is left out: the face's coordinates are then
	 * made from the texture origin.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setTexMappers(Map<String, IElemSource> mappers) {
		Map<String, IElemSource<Point2d>> sets = new LinkedHashMap<String, IElemSource<Point2d>>();
		for (Map.Entry<String, IElemSource> e : mappers.entrySet()) {
			IElemSource<Point2d> mapper = e.getValue();
			// A default mapper adds nothing the texture origin doesn't already give.
			if (mapper != null && !FDSUtil.isDefaultTexMapper(mapper))
				sets.put(e.getKey(), mapper);
		}
		// With no mappers left, an empty map is applied, which removes the face's texture
		// coordinate sets.
		IGeomNode geom = d_geom.applyUniformProp(Elements.UV,
				sets.isEmpty() ? Collections.<String, IElemSource<Point2d>>emptyMap() : sets);
		// The same node instance back means nothing changed, so no event fires.
		if (geom == d_geom)
			return;
		d_geom = geom;
		changedEvt();
	}

	/**
	 * The FDS orientation (IOR: +-1, +-2, +-3 for the +-x, +-y, +-z
	 * directions) of the way the vent faces, or 0 when FDS works it out.
	 */
	public int getOrientation() {
		VentGeom g = getVentGeom();
		if (g == null || g.normal == null)
			return 0;
		Vector3d n = g.normal;
		// The largest component gives the axis, and ties favour x, then y. For example,
		// (0.6,0,-0.8) gives -3 and (0.7,0.7,0) gives 1.
		double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
		if (ax >= ay && ax >= az)
			return n.x < 0 ? -1 : 1;
		if (ay >= az)
			return n.y < 0 ? -2 : 2;
		return n.z < 0 ? -3 : 3;
	}

	/** Makes the vent face along an axis (IOR: +-1, +-2, +-3), or, with 0, the way FDS works out. */
	public void setOrientation(int ior) {
		if (ior == 0) {
			setNormal(null);
			return;
		}
		Vector3d n = new Vector3d();
		double sign = ior < 0 ? -1 : 1;
		switch (Math.abs(ior)) {
		case 1:
			n.x = sign;
			break;
		case 2:
			n.y = sign;
			break;
		case 3:
			n.z = sign;
			break;
		// Only 0 and 1 to 3 in either sign are accepted.
		default:
			throw new IllegalArgumentException("IOR " + ior);
		}
		setNormal(n);
	}

	/** Makes the vent face the way of the normal (its main axis gives the IOR), or, with null, the way FDS works out. */
	public void setNormal(Vector3d normal) {
		VentGeom g = getVentGeom();
		// Comparing before fetching the rectangle lets a non-rectangular vent take a null normal
		// without an exception. Any other value throws.
		if (theUtil.equal(normal, g == null ? null : g.normal))
			return;
		g = getVentGeomToChange();
		// The constructor copies the vector, so the caller's later changes to it don't reach the
		// vent.
		setVentGeom(new VentGeom(g, normal, g.source, g.louver, g.radius));
	}

	/** The face of the domain the vent covers (MB: XMIN, XMAX, YMIN, YMAX, ZMIN, ZMAX), or null. */
	public String getMeshBoundary() {
		return d_meshBoundary;
	}

	/**
	 * Makes the vent cover a face of the domain (MB), its geometry being that
	 * face; null for a vent given by its geometry.
	 */
	public void setMeshBoundary(String mb) {
		if (theUtil.equal(mb, d_meshBoundary))
			return;
		d_meshBoundary = mb;
		// A null mesh boundary leaves the plane axis as it is.
		if (mb != null)
			d_planeAxis = -1;
		changedEvt();
	}

	/**
	 * The axis (0 x, 1 y, 2 z) of the plane across the whole domain that the
	 * vent is (PBX, PBY, PBZ, at its geometry's coordinate), or -1.
	 */
	public int getPlaneAxis() {
		return d_planeAxis;
	}

	public void setPlaneAxis(int axis) {
		if (axis == d_planeAxis)
			return;
		d_planeAxis = axis;
		// -1 leaves the mesh boundary as it is; an axis of 0 or more replaces it.
		if (axis >= 0)
			d_meshBoundary = null;
		changedEvt();
	}

	/**
	 * The vent's point XYZ: where a fire spreading over it starts, and the
	 * centre of a circular vent; or null.
	 */
	public UnitPoint3D getCenter() {
		VentGeom g = getVentGeom();
		// A new point in LU is made on every call.
		return g == null || g.source == null ? null : new UnitPoint3D(g.source, Geometry.LU);
	}

	public void setCenter(UnitPoint3D center) {
		// The centre is converted to LU before the comparison, because the geometry stores the
		// point in LU.
		Point3d p = center == null ? null : center.getPoint3dValue(Geometry.LU);
		VentGeom g = getVentGeom();
		if (theUtil.equal(p, g == null ? null : g.source))
			return;
		g = getVentGeomToChange();
		setVentGeom(new VentGeom(g, g.normal, p, g.louver, g.radius));
	}

	/** The radius of a circular vent (RADIUS), centred on its point XYZ; null for a rectangular one. */
	public UnitDouble getRadius() {
		VentGeom g = getVentGeom();
		return g == null ? null : g.radius;
	}

	public void setRadius(UnitDouble radius) {
		VentGeom g = getVentGeom();
		if (theUtil.equal(radius, g == null ? null : g.radius))
			return;
		g = getVentGeomToChange();
		setVentGeom(new VentGeom(g, g.normal, g.source, g.louver, radius));
	}

	/** The direction of the flow of a louvered vent (UVW), or null when the flow is normal to the vent. */
	public Vector3d getLouver() {
		VentGeom g = getVentGeom();
		// A copy, so callers can't change the immutable VentGeom.
		return g == null || g.louver == null ? null : new Vector3d(g.louver);
	}

	public void setLouver(Vector3d louver) {
		VentGeom g = getVentGeom();
		if (theUtil.equal(louver, g == null ? null : g.louver))
			return;
		g = getVentGeomToChange();
		setVentGeom(new VentGeom(g, g.normal, g.source, louver, g.radius));
	}

	/**
	 * The rate at which a fire spreads over the vent (SPREAD_RATE),
	 * radially from its point XYZ; null when it doesn't spread.
	 */
	public UnitDouble getFireSpreadRate() {
		return d_spreadRate;
	}

	public void setFireSpreadRate(UnitDouble rate) {
		if (theUtil.equal(rate, d_spreadRate))
			return;
		d_spreadRate = rate;
		changedEvt();
	}

	/** The outside conditions of an open vent (TMP_EXTERIOR, DYNAMIC_PRESSURE), or null for FDS's defaults. */
	public OpenProps getOpenProps() {
		return d_openProps;
	}

	public void setOpenProps(OpenProps props) {
		if (theUtil.equal(props, d_openProps))
			return;
		d_openProps = props;
		changedEvt();
	}

	/** Devices and controls may open and close a vent. */
	@Override
	public boolean isControllable() {
		return true;
	}

	@Override
	public void getCustomFDSTypes(Collection<String> types) {
		types.add("VENT");
	}

	@Override
	public DisplayGeom getDisplayGeom(PyroMod domain, IDisplayProps props) {
		Color c = getColors()[0];
		// The vent's own colour is used first, then its surface's colour, then gray when there is
		// no surface.
		if (c == null)
			c = d_surface != null ? d_surface.getColor() : Color.GRAY;
		return new DisplayGeom(d_geom, new IPrimProps.Face(c, d_surface, 0));
	}

	// ============================ IDirectDependent ============================

	/** The devices and controls that switch the vent, and its surface. */
	@Override
	public void takeDepSnapshot(DepList list) {
		super.takeDepSnapshot(list);
		// The surface is required, on top of the devices and controls listed by the base.
		list.add(DLink.REQUIRED, d_surface);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates) {
		if (dep instanceof Surface)
			Util.keepIfNullOr(candidates, t -> t instanceof Surface);
		else
			super.removeInvalidReplacements(dep, candidates);
	}

	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement) {
		// Only the vent's own surface is replaced here; everything else, such as the pin's
		// sources, goes to the base.
		if (dep instanceof Surface && dep == d_surface) {
			return new AReplaceRefTask<Surface>(dep, replacement) {
				@Override
				protected void set(Surface value) {
					setSurface(value);
				}
			};
		}
		return super.taskReplaceDep(dep, replacement);
	}

	// ================================ classes ================================

	/**
	 * The outside conditions of an open vent (SURF_ID 'OPEN'): the
	 * temperature (TMP_EXTERIOR) and the dynamic pressure (DYNAMIC_PRESSURE)
	 * beyond it; null where FDS's default holds (the ambient temperature, no
	 * pressure). Immutable.
	 */
	public static class OpenProps implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The temperature outside the vent (TMP_EXTERIOR), or null. */
		public final UnitDouble temp;
		/** The dynamic pressure outside the vent (DYNAMIC_PRESSURE), or null. */
		public final UnitDouble pressure;

		public OpenProps(UnitDouble temp, UnitDouble pressure) {
			this.temp = temp;
			this.pressure = pressure;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof OpenProps))
				return false;
			OpenProps o = (OpenProps) obj;
			return theUtil.equal(temp, o.temp) && theUtil.equal(pressure, o.pressure);
		}

		@Override
		public int hashCode() {
			// Built from the same two fields as equals.
			return Objects.hash(temp, pressure);
		}
	}

	/**
	 * The geometry of a rectangular vent: its rectangle and what moves with
	 * it when it is moved, turned, mirrored or scaled: the way it faces
	 * (IOR), its point XYZ (where a fire spreading over it starts, and the
	 * centre of a circular vent, in {@link Geometry#LU}), the direction of a
	 * louvered vent's flow (UVW) and the radius of a circular vent (RADIUS).
	 * Each is null where the vent has none. Immutable.
	 */
	public static class VentGeom extends AARectangle {
		private static final long serialVersionUID = 1L;

		/** The way the vent faces, or null when FDS works it out. */
		public final Vector3d normal;
		/** The point XYZ, or null. */
		public final Point3d source;
		/** The direction of a louvered vent's flow (UVW), or null. */
		public final Vector3d louver;
		/** The radius of a circular vent (RADIUS), or null. */
		public final UnitDouble radius;

		public VentGeom(AARectangle rect, Vector3d normal, Point3d source, Vector3d louver, UnitDouble radius) {
			super(rect.d_plane, rect.d_planeVal, rect.d_minx, rect.d_miny, rect.d_maxx, rect.d_maxy,
					rect.flipped);
			// The vectors are copied in, but the public fields are still mutable objects, so
			// callers must not change them.
			this.normal = normal == null ? null : new Vector3d(normal);
			this.source = source == null ? null : new Point3d(source);
			this.louver = louver == null ? null : new Vector3d(louver);
			this.radius = radius;
		}

		/**
		 * The vent as the transform places it: its point moved with it, its
		 * directions turned (the louver's keeping its length), its radius
		 * grown as its area. A transform that turns the rectangle off the axes
		 * gives the bare moved face, no longer a vent's.
		 */
		@Override
		public IGeom transform(TransformInfo xform, int flags) {
			IGeom moved = super.transform(xform, flags);
			// The base returns this when nothing moves, and something other than an AARectangle
			// when the face is turned off the axes. Both are returned as they are.
			if (moved == this || !(moved instanceof AARectangle))
				return moved;
			AARectangle rect = (AARectangle) moved;
			Matrix4d m = xform.getMatrix();

			Vector3d n = null;
			if (normal != null) {
				n = new Vector3d(normal);
				m.transform(n);
				// A normal squashed to zero length, for example by a zero scale along it, keeps
				// its old direction.
				n = n.length() > 0 ? unit(n) : new Vector3d(normal);
			}
			Point3d s = null;
			if (source != null) {
				s = new Point3d(source);
				m.transform(s);
			}
			Vector3d l = null;
			if (louver != null) {
				l = new Vector3d(louver);
				m.transform(l);
				double len = l.length();
				// The louver keeps its length: (1,0,0) scaled to (2,0,0) comes back as (1,0,0).
				if (len > 0)
					l.scale(louver.length() / len);
				else
					l = new Vector3d(louver);
			}
			UnitDouble r = radius;
			double area = area(this), newArea = area(rect);
			// The radius grows with the square root of the area ratio. For example, going from 2×3
			// to 4×6 gives a ratio of 4, so a radius of 0.5 becomes 1.0. A zero area keeps the
			// radius unchanged.
			if (r != null && area > 0 && newArea > 0 && newArea != area)
				r = new UnitDouble(r.getValueNoUnit() * Math.sqrt(newArea / area), r.getUnit());
			return new VentGeom(rect, n, s, l, r);
		}

		private static Vector3d unit(Vector3d v) {
			v.normalize();
			return v;
		}

		private static double area(AARectangle r) {
			// Measured in the rectangle's own plane coordinates.
			return (r.d_maxx - r.d_minx) * (r.d_maxy - r.d_miny);
		}

		@Override
		public boolean equals(Object obj) {
			if (!super.equals(obj))
				return false;
			VentGeom g = (VentGeom) obj;
			return theUtil.equal(normal, g.normal) && theUtil.equal(source, g.source)
					&& theUtil.equal(louver, g.louver) && theUtil.equal(radius, g.radius);
		}

		@Override
		public int hashCode() {
			// Combines the same fields as equals with the rectangle's hash.
			return 31 * super.hashCode() + Objects.hash(normal, source, louver, radius);
		}
	}
}
