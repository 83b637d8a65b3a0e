/*
 * Geometry wrapper for a single point attached to a face: it keeps an AttachedPointLoc in a final
 * field and answers bounding, picking and search queries with a Point built from that location in
 * Geometry.LU units. Transforms and handle drags produce new AttachedPointGeom instances rather
 * than reassigning the location. The one manipulation handle moves only the position, keeping the
 * face normal and rotation, and returns the latest geometry from modify and end.
 */
package eltabex.domain.devices;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Pair;

public class AttachedPointGeom implements
		IGeom,
		IManipulatable
{
	public AttachedPointGeom(AttachedPointLoc loc)
	{ this.loc = loc; }
	
	// =========================================================================
	// Simple methods: optimize, transform, isAxisAlignedBlock, isShell,
	// canExplode, explode
	// =========================================================================
	
	public AttachedPointGeom optimize(IPointOptimizer opter)
	{ return this; }
	
	/**
	 * An identity transform returns this same object; otherwise the location's own transform
	 * builds a new location from the matrix, and the flags are not consulted.
	 */
	public IGeom transform(TransformInfo nodeT, int flags)
	{
		if(nodeT.isIdentity())
			return this;
		
		AttachedPointLoc newLoc = loc.transform(nodeT.getMatrix());
		return new AttachedPointGeom(newLoc);
	}
	
	/**
	 * Adds the one point to the caller's box and returns that same box, so boxes can be
	 * accumulated over many geometries.
	 */
	public AABox getBoundingBox(AABox total)
	{
		total.add(loc.d_location.getPoint3dValue(Geometry.LU));
		return total;
	}	

	public boolean getBakeTransform()
	{ return true;}
	
	/**
	 * Determines whether this object can retain arbitrary rotation.
	 * @return
	 *	IDOF.FREE
	 */
	public IDOF getDOF()
	{ return IDOF.FREE; }
	
	public IDOF getRetainingDOF()
	{ return IDOF.FREE; }
	
	public boolean isAxisAlignedBlock(TransformInfo nodeT)
	{ return false; }
	
	public boolean isShell()
	{ return true; }
	
	/**
	 * For example, filter 5 (4|1) gives 1 primitive and filter 3 gives 0.
	 */
	public int getNumPrims(int primFilter)
	{
		// bit 4 selects point primitives
		if((primFilter & 4) == 4)
			return 1;
		else
			return 0;
	}
	
	public boolean canExplode()
	{ return true; }
	
	/**
	 * Explodes into a plain Point at the same position, appended to the caller's collection, which
	 * is returned.
	 */
	public Collection<IGeom> explode(Collection<IGeom> geoms)
	{
		geoms.add(getPoint());
		return geoms;
	}
	
	private Point getPoint()
	{ return new Point(loc.d_location.getPoint3dValue(Geometry.LU)); }
	
	// =========================================================================
	// Picking, boxing, filtering
	// =========================================================================
	
	public void pickPoints(
			IIsectCollector col,
			IIsectFilter pf,
			Object source,
			Point3d org,
			Point3d end,
			Vector3d rd,
			ITest<AABox> test)
	{ getPoint().pickPoints(col, pf, source, org, end, rd, test); }

	/**
	 * Box picking, searching and collecting all delegate to a freshly built Point at the current
	 * position, as point picking does.
	 */
	public void pickBox(
			Object source,
			IIsectFilter pf,
			ConvexHull hull,
			IBoxCollector col)
			throws CancelledException
	{ getPoint().pickBox(source, pf, hull, col); }

	public void find(ITest<AABox> boxSearch,
			IResult<? super IPrimitive> result)
	{ getPoint().find(boxSearch, result); }

	public void getAll(IResult<? super IPrimitive> result)
	{ getPoint().getAll(result); }
	
	// =========================================================================
	// Manipulating
	// =========================================================================
	
	public Collection<? extends IHandle> generateManipHandles()
	{
		// A single handle is offered; it starts from this geometry and replaces its own reference
		// on each drag step.
		return Arrays.asList(new Handle(this));
	}
	
	// =========================================================================
	// IHandle
	// =========================================================================
	
	private static class Handle implements IHandle
	{
		public Handle(AttachedPointGeom geom)
		{ d_geom = geom; }
		
		/**
		 * Any two Handle instances compare equal, regardless of the geometry they hold.
		 */
		public boolean equals(Object o)
		{ return o == this || o instanceof Handle; }
		
		@Override
		public IGeomNode getGeom()
		{
			Point p = new Point(
					d_geom.loc.d_location.getPoint3dValue(Geometry.LU));
			return GeomNodeUtil.newNode(p);
		}
		
		/**
		 * begin ignores its arguments, and neither a snap constraint nor a pick filter is supplied
		 * (both return null).
		 */
		public void begin(Point3d loc, ISnapConstraint constraint) 
		{ }

		public ISnapConstraint getConstraint(Point3d loc) 
		{  return null; }

		public Pair<SnapMode, IIsectFilter> getPickFilter() 
		{ return null; }
		
		public Object modify(Point3d p) throws ManipException
		{
			// Builds a location at the dragged point, read as Geometry.LU units, with the face
			// normal and rotation of the location this handle last held.
			AttachedPointLoc newLoc = new AttachedPointLoc(
					new UnitPoint3D(p, Geometry.LU),
					d_geom.loc.d_faceNormal,
					d_geom.loc.d_rotation);
			d_geom = new AttachedPointGeom(newLoc);
			return d_geom;			
		}
		
		/**
		 * Returns the last geometry built by modify, or the original one if modify was never
		 * called.
		 */
		public Object end() 
		{ return d_geom; }
		
		// ==================================================================
		// Member Data
		// ==================================================================
		
		private AttachedPointGeom d_geom;
	}
	
	// =========================================================================
	// Member Data
	// =========================================================================
	
	public final AttachedPointLoc loc;

	private static final long serialVersionUID = -6537792298278955828L;
}
