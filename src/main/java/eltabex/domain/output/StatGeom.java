/*
 * Holds two serializable geometry types used for statistics output. LinearArrayGeom is a line
 * segment that carries a fixed count of sample points. Its manipulation handles delegate to the
 * line segment's own handles and rebuild a LinearArrayGeom from each resulting LineSeg, so the
 * count survives every edit. GridGeom presents a Grid as geometry through an axis-aligned box
 * built from the grid geometry's bounding box. Exploding, picking and searching all run against
 * that box, while transform and optimize return the object unchanged.
 */
package eltabex.domain.output;

import java.io.Serializable;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.Grid;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Pair;

public class StatGeom
{
	/** 
	 * Defines a line that has d_numPoints, spaced along
	 * this line, to be used in Statistics Transects.  This is very similar to
	 * the LineSeg class 
	 */
	public static class LinearArrayGeom extends LineSeg
		implements Serializable
	{
		static final long  serialVersionUID = 1L;
		
		/** the number of points to be used along this line.*/
		public final int   d_numPoints;
		
		
		/**
		 * The endpoints go to LineSeg and the count is stored as given, with no range check.
		 */
		public LinearArrayGeom(Point3d startPt, Point3d endPoint, int numPointsAlongLine)
		{
			super(startPt, endPoint);
			d_numPoints = numPointsAlongLine;
		}
		
		/** see interface - wraps the line segment handles so that the point count is kept */
		public Collection<? extends IHandle> generateManipHandles()
		{
			// A fresh list is built on each call, and each wrapper starts from this geometry so
			// that modify and end can copy its point count.
			return super.generateManipHandles().stream().map(h -> new Handle(this, h)).collect(Collectors.toList());
		}
		
		/**
		 * Picking, constraints and begin go straight to the wrapped line handle; only modify and
		 * end reshape the result.
		 */
		private static class Handle implements IHandle {
			/**
			 * Replaced on each modify or end that yields a LineSeg, so it always holds the latest
			 * geometry and the point count to carry forward.
			 */
			private LinearArrayGeom d_geom;
			private IHandle         d_lineSegHandle;
			
			public Handle(LinearArrayGeom lineInfo, IHandle h)
			{
				d_geom          = lineInfo;
				d_lineSegHandle = h;
			}
			
			 /** see interface */
			public boolean equals(Object o) 	{ return (this == o || o instanceof Handle); }
			 /** see interface */
			public IGeomNode getGeom()							{ return d_lineSegHandle.getGeom(); }
			 /** see interface */
			public Pair<SnapMode, IIsectFilter> getPickFilter() { return d_lineSegHandle.getPickFilter(); }
			 /** see interface */
			public ISnapConstraint getConstraint(Point3d clickPt) { return d_lineSegHandle.getConstraint(clickPt);  }
			 /** see interface */
			public void begin(Point3d clickPt, ISnapConstraint constr) { d_lineSegHandle.begin(clickPt, constr); }
			 /** see interface */
			public Object modify(Point3d cumulativeDragPt) throws ManipException 
			{  
				// If the drag gives a LineSeg, it is rebuilt keeping the count: dragging the end
				// of (0,0,0)-(10,0,0) with 5 points gives (0,0,0)-(12,0,0), still with 5 points.
				// Any other result is dropped and the previous geometry is returned.
				Object obj = d_lineSegHandle.modify(cumulativeDragPt);
				if (obj instanceof LineSeg)
				{
					LineSeg newLine = (LineSeg)obj;
					d_geom = new LinearArrayGeom(newLine.p1, newLine.p2, d_geom.d_numPoints);
				}
				return d_geom;
			}
			 /** see interface */
			public Object end() 
			{  
				// Follows the same rule as modify: the final LineSeg is rebuilt with the stored
				// point count, and any other result leaves the last geometry in place.
				Object obj = d_lineSegHandle.end();
				if (obj instanceof LineSeg)
				{
					LineSeg newLine = (LineSeg)obj;
					d_geom = new LinearArrayGeom(newLine.p1, newLine.p2, d_geom.d_numPoints);
				}
				return d_geom;
			}
			
		}	

	}
	
	
	/** Public so as to allow serialization of the GridGeom of a StatGrid .*/
	public static class GridGeom implements IGeom, Serializable
	{
		static final long  serialVersionUID = 1L;
		
		/**
		 * Both hashCode and equals rest on this grid, so two GridGeoms over equal grids are
		 * interchangeable.
		 */
		public final Grid  grid;
		
		public GridGeom(Grid grid)
		{
			this.grid = grid;
		}

		/**
		 * Taken from the grid so that it agrees with equals.
		 */
		public int hashCode()   { return grid.hashCode(); }
		public boolean equals(Object o) {
			return (o == this) || (o instanceof GridGeom && ((GridGeom)o).grid.equals(grid));
		}

		/**
		 * A new box is built from the grid's current bounds on every call, so picking always
		 * reflects the grid as it is now.
		 */
		protected AABoxGeom toBox()  	{ return new AABoxGeom(grid.getGeom().getBoundingBox(new AABox())); }

		public boolean canExplode()		{ return true; }
		/**
		 * Adds the box to the caller's list and returns that same list.
		 */
		public Collection<IGeom> explode(Collection<IGeom> lst)  { lst.add(toBox()); return lst; }
		public AABox getBoundingBox(AABox box) 	{ return grid.getGeom().getBoundingBox(box); }
		/** the box has six faces when faces (type bit 1) are requested */
		public int getNumPrims(int maxType)  		{ return (maxType & 1) != 0 ? 6 : 0; }
		public boolean isShell() 					{ return Boolean.FALSE; }
		public IGeom   optimize(IPointOptimizer opt) { return this; /*no vertices*/ }
		/**
		 * Reports no degrees of freedom, which matches transform below returning the object
		 * unchanged.
		 */
		public IDOF getDOF()				    { return IDOF.NONE; }
		public IDOF getRetainingDOF()		    { return IDOF.NONE; }
		public boolean isAxisAlignedBlock(TransformInfo info) { return true; }
		/**
		 * The transform is ignored and the grid box neither moves nor scales.
		 */
		public IGeom transform( TransformInfo xform, int controlFlags)   { return this; }
		public void pickPoints(IIsectCollector r,
			IIsectFilter filter, Object userData, Point3d p0, Point3d p1, Vector3d dir, ITest<AABox> t) {
			// Picking, searching and getAll are all delegated to the temporary box from toBox.
			toBox().pickPoints(r, filter, userData, p0, p1, dir, t);
		}
		public void pickBox(Object userData, IIsectFilter filter,
			ConvexHull hull, IBoxCollector collector) throws CancelledException {
			toBox().pickBox(userData, filter, hull, collector);
		}
		public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
			toBox().find(test, result);
		}
		public void getAll(IResult<? super IPrimitive> result) {
			toBox().getAll(result);
		}

	}//EndClass-GridGeom
}

//EndClasses
