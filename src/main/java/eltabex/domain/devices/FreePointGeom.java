/*
 * Geometry wrapper for a free point device location: it keeps a FreePointLoc in a final field and
 * answers bounding, picking, search and explode queries by delegating to the geometry held in that
 * location, so its shape can be any IGeom rather than a lone point. Manipulation wraps each handle
 * of that inner geometry; every accepted edit rebuilds a FreePointLoc around the returned
 * geometry, keeping the previous orientation and rotation, and yields a new FreePointGeom.
 */
package eltabex.domain.devices;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.geom.FreePointLoc;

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
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Pair;

public class FreePointGeom implements
		IGeom,
		IManipulatable
{
	public FreePointGeom(FreePointLoc loc)
	{ this.loc = loc; }
	
	// =========================================================================
	// Simple methods: optimize, transform, isAxisAlignedBlock, isShell,
	// canExplode, explode
	// =========================================================================
	
	public FreePointGeom optimize(IPointOptimizer opter)
	{ return this; }
	
	/**
	 * An identity transform returns this same object; otherwise the location transforms itself by
	 * the matrix into a new location, and the flags are not consulted.
	 */
	public IGeom transform(TransformInfo nodeT, int flags)
	{
		if(nodeT.isIdentity())
			return this;
		
		FreePointLoc newLoc = loc.transform(nodeT.getMatrix());
		return new FreePointGeom(newLoc);
	}
	
	public AABox getBoundingBox(AABox total)
	{ return loc.d_geom.getBoundingBox(total); }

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
	 * Reports one primitive only when the filter has the bit value 4 set; for example filter 6
	 * gives 1 and filter 2 gives 0.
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
	 * Exploding yields the inner geometry object itself, appended to the caller's collection.
	 */
	public Collection<IGeom> explode(Collection<IGeom> geoms)
	{
		geoms.add(getGeom());
		return geoms;
	}
	
	private IGeom getGeom()
	{ return loc.d_geom; }
	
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
	{ getGeom().pickPoints(col, pf, source, org, end, rd, test); }

	/**
	 * Point picking, box picking and searching all forward to the inner geometry, so hits are
	 * those of that geometry.
	 */
	public void pickBox(
			Object source,
			IIsectFilter pf,
			ConvexHull hull,
			IBoxCollector col)
			throws CancelledException
	{ getGeom().pickBox(source, pf, hull, col); }

	public void find(ITest<AABox> boxSearch,
			IResult<? super IPrimitive> result)
	{ getGeom().find(boxSearch, result); }

	public void getAll(IResult<? super IPrimitive> result)
	{ getGeom().getAll(result); }
	
	// =========================================================================
	// Manipulating
	// =========================================================================
	
	public Collection<? extends IHandle> generateManipHandles()
	{
		// Handles exist only when the inner geometry is IManipulatable; otherwise an empty list is
		// returned and no handles are offered.
		IGeom geom = getGeom();
		if(geom instanceof IManipulatable)
		{
			IManipulatable m = (IManipulatable)geom;
			// Each inner handle is wrapped with this geometry, so edits made through it come back
			// as FreePointGeoms.
			return m.generateManipHandles().stream()
					.map(geomHandle -> new Handle(this, geomHandle))
					.collect(Collectors.toList());
		}
		else
			return Collections.emptyList();
	}
	
	// =========================================================================
	// IHandle
	// =========================================================================
	
	private static class Handle implements IHandle
	{
		/**
		 * cap is the starting geometry and is replaced after each accepted edit; real is the inner
		 * handle doing the work.
		 */
		public Handle(FreePointGeom cap, IHandle real)
		{
			d_geom = cap;
			d_geomHandle = real;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if(o == this)
				return true;
			if(!(o instanceof Handle))
				return false;
			
			Handle other = (Handle)o;
			// Two wrappers are equal when their inner handles are equal, independent of which
			// FreePointGeom they currently hold.
			return d_geomHandle.equals(other.d_geomHandle);
		}
		
		/**
		 * getGeom, begin, getConstraint and getPickFilter pass straight through to the inner
		 * handle.
		 */
		@Override
		public IGeomNode getGeom()
		{ return d_geomHandle.getGeom(); }
		
		@Override
		public void begin(Point3d loc, ISnapConstraint constraint) 
		{ d_geomHandle.begin(loc, constraint); }

		@Override
		public ISnapConstraint getConstraint(Point3d loc) 
		{  return d_geomHandle.getConstraint(loc); }

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() 
		{ return d_geomHandle.getPickFilter(); }
		
		@Override
		public Object modify(Point3d p) throws ManipException
		{
			// delegate modification into the geom point.  only accept
			// if we get back an IGeom
			Object o = d_geomHandle.modify(p);
			// Only an IGeom result is rewrapped; any other result, including null, leaves d_geom
			// as it was.
			if(o instanceof IGeom)
			{
				IGeom newGeom = (IGeom)o;
				// The new location pairs the edited inner geometry with orientation and rotation
				// copied from the previous location, so an edit changes shape or position without
				// changing orientation or rotation.
				FreePointLoc newLoc = new FreePointLoc(
						 newGeom, d_geom.loc.d_orientation, d_geom.loc.d_rotation);
				d_geom = new FreePointGeom(newLoc);
			}
			// return the latest geom (unchanged if the delegate did not
			// return an IGeom)
			return d_geom;		
		}
		
		@Override
		public Object end()
		{
			// Finishes the inner drag and applies the same rewrap rule to its result; if end gives
			// no IGeom, the last modify result is returned.
			Object o = d_geomHandle.end();
			if(o instanceof IGeom)
			{
				IGeom newGeom = (IGeom)o;
				FreePointLoc newLoc = new FreePointLoc(
						 newGeom, d_geom.loc.d_orientation, d_geom.loc.d_rotation);
				d_geom = new FreePointGeom(newLoc);
			}
			// return the latest geom (unchanged if the delegate did not
			// return an IGeom)
			return d_geom;		
		}
		
		// ==================================================================
		// Member Data
		// ==================================================================
		
		/**
		 * Always reflects the latest {@link FreePointGeom}
		 */
		private FreePointGeom d_geom;
		
		/**
		 * The handle for the underlying geom that actually
		 * does the work
		 */
		private IHandle d_geomHandle;
	}
	
	// =========================================================================
	// Member Data
	// =========================================================================
	
	public final FreePointLoc loc;

	private static final long serialVersionUID = 8277755820854432148L;
}
