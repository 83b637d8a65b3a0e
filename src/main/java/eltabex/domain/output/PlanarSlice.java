/*
 * Describes an output slice on an axis-aligned plane: an axis index (X, Y or Z) plus a position
 * along that axis in length units, on top of the quantity and flags kept by Slice. A slice can be
 * built from explicit values, from a SliceGeom, or from a PlanarSurface whose general plane is
 * snapped to its nearest axis. For display and editing, getSliceGeom builds a SliceGeom holding
 * one rectangle per grid the plane crosses. Moving it with a handle or a transform yields a new
 * SliceGeom, which setGeom reads back into the axis and location before firing a change event.
 */
package eltabex.domain.output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.quantity.IQuantity;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.APlaneHandle;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.PlanarSurface;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;

public class PlanarSlice extends Slice {
    static final long serialVersionUID = 1L;

    public static final int X = 0;
    public static final int Y = 1;
    public static final int Z = 2;

    /**
     * Axis index; X, Y and Z are the values the switches in this class handle.
     */
    private int d_plane;
    /**
     * Position of the plane along that axis, converted to Geometry.LU whenever geometry is built
     * from it.
     */
    private UnitDouble d_location;

    public PlanarSlice(int plane, UnitDouble location, IQuantity measurement, boolean includeFlowVector, boolean cellCentered) {
        super(measurement, includeFlowVector, cellCentered);
        d_plane = plane;
        d_location = location;
    }

    public PlanarSlice(SliceGeom slcGeom, IQuantity quant, final boolean includeFlowVector, boolean cellCentered) {
        // The SliceGeom's loc is taken to be in Geometry.LU, the same unit getSliceGeom converts
        // to, so a round trip through geometry keeps the value.
        this(slcGeom.plane, new UnitDouble(slcGeom.loc, Geometry.LU), quant, includeFlowVector, cellCentered);
    }

    public PlanarSlice(PlanarSurface plSurf, IQuantity quant, boolean includeFlowVector, boolean cellCentered) {
        super(quant, includeFlowVector, cellCentered);
        // Snaps the surface's plane to its nearest axis; see convert(Plane3d) for how the sign of
        // the location is recovered.
        Pair<Integer, UnitDouble> planeLoc = convert(plSurf.plane);
        d_plane = planeLoc.v1.intValue();
        d_location = planeLoc.v2;
    }

    public int getPlane() {
        return d_plane;
    }

    public UnitDouble getLocation() {
        return d_location;
    }

    public boolean equals(Object obj) {
        if(obj == this)
            return true;
        if(obj instanceof PlanarSlice) {
            PlanarSlice rhs = (PlanarSlice)obj;
            // Adds axis and location to the quantity and flag comparison done in Slice; visibility
            // is not part of it, and the inherited hashCode uses only fields compared here, so
            // equal slices still hash alike.
            return super.equals(rhs) &&
                   d_plane == rhs.d_plane &&
                   d_location.equals(rhs.d_location);             
        }
        return false;
    }
    
    /**
     * An infinite box on all three axes, not the extent of the rectangles that getSliceGeom
     * builds.
     */
    public AABox getBounds() {
        final double inf = Double.POSITIVE_INFINITY;
        return new AABox(-inf, -inf, -inf, inf, inf, inf);
    }

    /**
     * Value key built from axis, location and quantity only, so unlike PlanarSlice.equals it
     * ignores the flow-vector and cell-centered flags.
     */
    public static class PlanarSliceHash {
        private final Integer d_plane;
        private final UnitDouble d_loc;
        private final IQuantity d_measurement;

        public PlanarSliceHash(int plane, UnitDouble loc, IQuantity measurement) {
            d_plane = plane;
            d_loc = loc;
            d_measurement = measurement;
        }

        public int hashCode() {
            // Plain sum of the three hashes, consistent with equals, which needs all three fields
            // to match.
            return d_plane.hashCode() +
                   d_loc.hashCode() +
                   d_measurement.hashCode();
        }

        public boolean equals(Object obj) {
            if(!(obj instanceof PlanarSliceHash))
                return false;
            PlanarSliceHash rhs = (PlanarSliceHash)obj;
            return rhs.d_plane.equals(d_plane) &&
                   rhs.d_loc.equals(d_loc) &&
                   rhs.d_measurement.equals(d_measurement);
        }        
    }

    /**
     * Maps a general plane to an axis index and a location. The axis is the one nearest the
     * normal; the location is the plane's w term, negated when the normal points along the
     * positive axis. Round trip: convert(X, 2.0) gives (1,0,0,-2.0); here the dot with +X is 1, so
     * location = -(-2.0) = 2.0. The flipped plane (-1,0,0,2.0) gives dot -1, so location = w =
     * 2.0, the same slice. Only w feeds the location; the normal decides just the axis and sign.
     */
    private static Pair<Integer, UnitDouble> convert(Plane3d p) {
        int plane;
        double location;
        {
            Vector3d n = p.getNormal();
            Vector3d check;
            switch(Util3D.getClosestAxis(n)) {
                case X:
                    check = GeomConstants.VEC3D_XPOS;
                    plane = X;
                    break;

                case Y:
                    check = GeomConstants.VEC3D_YPOS;
                    plane = Y;
                    break;

                default:
                    check = GeomConstants.VEC3D_ZPOS;
                    plane = Z;
                    break;
            }
            location = check.dot(n) < 0.0 ? p.w : -p.w;
        }
        return new Pair<Integer, UnitDouble>(plane, new UnitDouble(location, Geometry.LU));
    }

    /**
     * Inverse of convert(Plane3d): builds the unit-normal plane for the axis with w = -location;
     * any axis value other than X or Y yields a Z plane.
     */
    private static Plane3d convert(int plane, double location) {
        switch(plane) {
            case X:
                return new Plane3d(1.0, 0.0, 0.0, -location);

            case Y:
                return new Plane3d(0.0, 1.0, 0.0, -location);

            default:
                return new Plane3d(0.0, 0.0, 1.0, -location);
        }
    }

    public IGeom getSliceGeom() {
        // Falls back to the application mediator when the slice has no domain yet; if both are
        // null the grid list is empty and the SliceGeom has no rectangles.
        PyroMod domain = (PyroMod)getDomain();

        if(domain == null)
            domain = EltaBex.getApp().getMediator();

        final Collection<? extends Grid> grids = domain != null ?
                                                     domain.getGridManager().flatten() :
                                                     Collections.<Grid>emptyList();

        return new SliceGeom(d_plane, d_location.getValue(Geometry.LU), grids);
    }

    /**
     * Reads axis and location back from edited geometry and fires changedEvt after each accepted
     * update; geometry of any other type leaves the slice unchanged and fires nothing.
     */
    public void setGeom(IGeom geom) {
        if(geom instanceof SliceGeom) {
            final SliceGeom sliceGeom = (SliceGeom)geom;
            d_plane = sliceGeom.plane;
            d_location = new UnitDouble(sliceGeom.loc, Geometry.LU);
            changedEvt();
        }
        else if(geom instanceof PlanarSurface) {
            // A PlanarSurface is snapped to its nearest axis the same way as in the PlanarSurface
            // constructor.
            Pair<Integer, UnitDouble> pair = convert(((PlanarSurface)geom).plane);
            d_plane = pair.v1;
            d_location = pair.v2;
            changedEvt();
        }
    }

    /**
     * Display and editing geometry for a planar slice: a group of rectangles, one per grid crossed
     * by the plane, which also keeps the axis, location and grid collection so every edit can
     * rebuild it from scratch.
     */
    public static class SliceGeom extends GeomGroup {
        private static final long serialVersionUID = -4738852155242983374L;

        public final Collection<? extends Grid> grids;
        public final int plane;
        public final double loc;

        public SliceGeom(int plane, double loc, Collection<? extends Grid> grids) {
            // The rectangles must exist before super is called, hence the private constructor that
            // takes them ready-made.
            this(getQuads(plane, loc, grids), plane, loc, grids);
        }

        private SliceGeom(List<? extends IGeom> quads, int plane, double loc, Collection<? extends Grid> grids) {
            super(quads);
            this.plane = plane;
            this.loc = loc;
            this.grids = grids;
        }

        /**
         * Emits one rectangle per grid whose bounding box holds loc on the slice axis, inclusive
         * at both ends, spanning that box on the other two axes. Example: plane Z, loc 1.5, a grid
         * boxed x 0..4, y 0..2, z 0..3 gives a rectangle at z = 1.5 from (0,0) to (4,2); a grid
         * with z 2..5 is skipped, while loc = 3.0 would still hit the first grid on its top face.
         */
        private static List<AARectangle> getQuads(int plane, double loc, Collection<? extends Grid> grids) {
            final List<AARectangle> quads = new ArrayList<AARectangle>();
            for(Grid gd : grids) {
                AABox bounds = gd.getGeom().getBoundingBox(new AABox());
                switch(plane) {
                    case PlanarSlice.X:
                        if(bounds.getMinX() <= loc && loc <= bounds.getMaxX()) {
                            quads.add(new AARectangle((byte) PlanarSlice.X, loc,
                                                      bounds.getMinY(), bounds.getMinZ(),
                                                      bounds.getMaxY(), bounds.getMaxZ(), false));
                        }
                        break;

                    case PlanarSlice.Y:
                        if(bounds.getMinY() <= loc && loc <= bounds.getMaxY()) {
                            quads.add(new AARectangle((byte) PlanarSlice.Y, loc,
                                                      bounds.getMinX(), bounds.getMinZ(),
                                                      bounds.getMaxX(), bounds.getMaxZ(), false));
                        }
                        break;

                    case PlanarSlice.Z:
                        if(bounds.getMinZ() <= loc && loc <= bounds.getMaxZ()) {
                            quads.add(new AARectangle((byte) PlanarSlice.Z, loc,
                                                      bounds.getMinX(), bounds.getMinY(),
                                                      bounds.getMaxX(), bounds.getMaxY(), false));
                        }
                        break;
                }
            }
            return quads;
        }

        public GeomGroup optimize(IPointOptimizer optimizor) {
            // When optimizing changes the children, they are rewrapped as a SliceGeom with the
            // same axis, location and grids, so the result keeps its handle, its ALIGNED DOF and
            // its transform behavior.
            GeomGroup newGrp = super.optimize(optimizor);
            return newGrp == this ? this :
                                    new SliceGeom(newGrp.children, plane, loc, grids);
        }

        public IDOF getDOF() {
            return IDOF.ALIGNED;
        }

        /**
         * Rebuilds the slice rather than moving its rectangles: the axis plane is transformed, a
         * point on it is taken, and that point's coordinate on the nearest axis becomes the new
         * location, with rectangles recomputed from the same grids.
         */
        public IGeom transform(TransformInfo ti, int flags) {
            if(ti.isIdentity())
                return this;

            final Matrix4d mat = ti.getMatrix();
            final Plane3d pl;
            switch(plane) {
                case PlanarSlice.X:
                    pl = new Plane3d(1.0, 0.0, 0.0, -loc);
                    break;

                case PlanarSlice.Y:
                    pl = new Plane3d(0.0, 1.0, 0.0, -loc);
                    break;

                case PlanarSlice.Z:
                    pl = new Plane3d(0.0, 0.0, 1.0, -loc);
                    break;

                default:
                    //shouldn't happen
                    assert false;
                    pl = null;
                    break;
            }
            final Plane3d plXf = pl.transformBy(mat);
            // For a unit normal the point -w*n lies on the plane; reading its coordinate instead
            // of w keeps the sign right whichever way the normal points. Example: normal (1,0,0),
            // w = -3 gives (3,0,0); normal (-1,0,0), w = 3 also gives (3,0,0), so loc is 3 either
            // way.
            final Point3d p = new Point3d(-plXf.x*plXf.w,
                                          -plXf.y*plXf.w,
                                          -plXf.z*plXf.w);
            switch(Util.getClosestAxis(plXf.getNormal())) {
                case PlanarSlice.X:
                    return new SliceGeom(PlanarSlice.X, p.x, grids);

                case PlanarSlice.Y:
                    return new SliceGeom(PlanarSlice.Y, p.y, grids);

                case PlanarSlice.Z:
                    return new SliceGeom(PlanarSlice.Z, p.z, grids);

                //possible for a grid to be rotated outside of cardinal planes
            }
            // An axis result outside X, Y and Z leaves this geometry unchanged.
            return this;
        }

        /**
         * A single handle drags the whole slice along its axis.
         */
        public Collection<? extends IHandle> generateManipHandles() {
            return Arrays.asList(new Handle(this));
        }

        private static class Handle extends APlaneHandle<SliceGeom> {
            public Handle(SliceGeom sliceGeom) {
                super(sliceGeom);
            }

            public boolean equals(Object obj) {
                return super.equals(obj) && obj instanceof Handle;
            }

            public IGeomNode getGeom() {
                return GeomNodeUtil.newNode(getManipGeom());
            }

            /**
             * Positive axis direction for the slice's plane; null for an axis value outside X, Y
             * and Z.
             */
            protected Vector3d getPlaneNormal(SliceGeom slcgeom) {
                switch(slcgeom.plane) {
                    case PlanarSlice.X:
                        return GeomConstants.VEC3D_XPOS;

                    case PlanarSlice.Y:
                        return GeomConstants.VEC3D_YPOS;

                    case PlanarSlice.Z:
                        return GeomConstants.VEC3D_ZPOS;
                }
                return null;
            }

            /**
             * Each drag step builds a new SliceGeom at loc + offset on the same axis, so the
             * rectangles are recomputed and grids the plane leaves or enters are dropped or added.
             */
            protected SliceGeom modify(SliceGeom slcGeom, double offset) {
                return new SliceGeom(slcGeom.plane,
                                     slcGeom.loc + offset,
                                     slcGeom.grids);
            }
        }
    }

    /**
     * Builds a label such as "X = <location>: <quantity description>"; an axis outside X, Y and Z
     * leaves the axis name out, so the label starts with " = ".
     */
    public String toString() {
        String suffix = "";
        switch(getPlane()) {
        case PlanarSlice.X:
            suffix = Intl.intl("X");
            break;
                
        case PlanarSlice.Y:
            suffix = Intl.intl("Y");
            break;
                
        case PlanarSlice.Z:
            suffix = Intl.intl("Z");
            break;
        } 
        suffix += " = " + Global.format(getLocation());
            
        return (suffix + ": " + getQuantity().getDescription());
    }
}
