/*
 * Invisible snapping grid of square cells whose size is the inherited spacing. Point picks choose
 * the world axis closest to the ray direction and intersect the ray with the coordinate plane
 * normal to that axis. The hit is then rounded to the nearest grid vertex or grid line. Cell picks
 * are made only when the held View has an orthographic camera. They report the grid square around
 * the ray's hit on the first of the z, y and x zero planes that the ray meets. A modified flag is
 * kept for callers.
 */
package eltabex.mv.snappers;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.GridSnapperDisp;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

public class SnapToGrid extends GridSnapperDisp implements IGridSnapper, Modifiable
{
	private static final long 	serialVersionUID= 208355739999371334L;

	//--------------------------------------------------------------------------
	
	private View			d_view;
	/**
	 * The flag is only stored and returned; in this class, only setModified changes it.
	 */
	private boolean			d_modified= false;
	
	//--------------------------------------------------------------------------
	
	public SnapToGrid(View view, double dSpacing)
	{
		super(dSpacing);
		
		// The view is kept only to test the camera type in pickCells.
		d_view= view;
	}

	//--------------------------------------------------------------------------
	
	@Override public boolean isModified()					{ return d_modified; }
	@Override public void  setModified(boolean bModified)	      { d_modified=bModified; }

	//--------------------------------------------------------------------------
	
	@Override
	public AABox getBounds()
	{
		// The box is unbounded because the grid covers its whole plane.
		return new AABox(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
	}

	//--------------------------------------------------------------------------
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps dprops)
	{
		return DisplayGeom.EMPTY;
	}

	//--------------------------------------------------------------------------

	@Override
	public void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull hull)
	{
	}

	//--------------------------------------------------------------------------
	
	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d ptStart, Point3d ptEnd, Vector3d vUnitDir, ITest<AABox> boxTest)
	{
		if (!filter.acceptPickObject(this)) return;
		
		boolean bAcceptEdge=filter.acceptGeomType(this, GeomType.EDGE);
		boolean bAcceptVertex=filter.acceptGeomType(this, GeomType.VERTEX);
		if (!bAcceptEdge && !bAcceptVertex) return;
		
		// This is the index of the world axis nearest the view direction (0 X, 1 Y, 2 Z), and that
		// axis is the normal of the plane snapped to. For example, looking mostly down Z snaps on
		// the XY grid.
		int iNormal= Util3D.getClosestAxis(vUnitDir);

		// Edge and vertex candidates are computed separately, so one pick can report both.
		if (bAcceptEdge) getClosestPoints(collector, GeomType.EDGE, iNormal, ptStart, ptEnd, vUnitDir);
		if (bAcceptVertex) getClosestPoints(collector, GeomType.VERTEX, iNormal, ptStart, ptEnd, vUnitDir);
	}
	
	private void getClosestPoints(IIsectCollector collect, GeomType type, int iNormal, Point3d ptStart, Point3d ptEnd, Vector3d vUnitDir)
	{
		switch(iNormal)
		{
			case 0:
			{
				// A null point from the plane helpers, returned when the plane intersection fails
				// or no snap is found, is passed to the collector as is.
				collect.addInfinite(this, getXPlaneSnapPoint(type, ptStart, ptEnd, vUnitDir), type, null);
				break;
			}
			case 1:
			{
				collect.addInfinite(this, getYPlaneSnapPoint(type, ptStart, ptEnd, vUnitDir), type, null);
				break;
			}
			case 2:
			{
				collect.addInfinite(this, getZPlaneSnapPoint(type, ptStart, ptEnd, vUnitDir), type, null);
				break;
			}
			default:
			{
				// This is reached only if the axis index is outside 0..2. With assertions off,
				// nothing is added.
				assert false;
				break;
			}
		}
	}

	//--------------------------------------------------------------------------
	
	public Point3d getXPlaneSnapPoint(GeomType type, Point3d ptStart, Point3d ptEnd, Vector3d vDir)
	{
		Point3d ptPlane= new Point3d();
		// The ray is intersected with the X plane, then y and z are snapped while x stays as
		// intersected; the Y and Z variants below mirror this.
		boolean bFound= Inter3D.lineXPlaneIntersection(ptPlane, ptStart, vDir, 0.0, 0.0);
		if (!bFound) return null;
		
		Point2d ptSnap= getPlaneSnapPoint(type, ptPlane.y, ptPlane.z);
		if (ptSnap==null) return null;
		
		return new Point3d(ptPlane.x, ptSnap.x, ptSnap.y);
	}
	
	public Point3d getYPlaneSnapPoint(GeomType type, Point3d ptStart, Point3d ptEnd, Vector3d vDir)
	{
		Point3d ptPlane= new Point3d();
		boolean bFound= Inter3D.lineYPlaneIntersection(ptPlane, ptStart, vDir, 0.0, 0.0);
		if (!bFound) return null;
		
		Point2d ptSnap= getPlaneSnapPoint(type, ptPlane.x, ptPlane.z);
		if (ptSnap==null) return null;
		
		return new Point3d(ptSnap.x, ptPlane.y, ptSnap.y);
	}
	
	public Point3d getZPlaneSnapPoint(GeomType type, Point3d ptStart, Point3d ptEnd, Vector3d vDir)
	{
		Point3d ptPlane= new Point3d();
		boolean bFound= Inter3D.lineZPlaneIntersection(ptPlane, ptStart, vDir, 0.0, 0.0);
		if (!bFound) return null;
		
		Point2d ptSnap= getPlaneSnapPoint(type, ptPlane.x, ptPlane.y);
		if (ptSnap==null) return null;
		
		return new Point3d(ptSnap.x, ptSnap.y, ptPlane.z);
	}

	//--------------------------------------------------------------------------
	
	private Point2d getPlaneSnapPoint(GeomType type, double u, double v)
	{
		// Each coordinate is rounded to the nearest multiple of the spacing. For spacing 0.5, u
		// 1.3 and v 2.1, this gives uSnap 1.5 and vSnap 2.0, which a vertex pick returns as is.
		double SP= getSpacing();
		
		double uSnap= Math.round(u / SP) * SP;
		double vSnap= Math.round(v / SP) * SP;
		
		if (type==GeomType.VERTEX) return new Point2d(uSnap, vSnap);
		
		// An edge pick moves only the coordinate that is nearer its grid line. Continuing the
		// example, uErr -0.2 and vErr 0.1 give 0.04 > 0.01, so the result is (1.3, 2.0) on the
		// line v = 2.0. Equal errors favour the u line.
		double uErr= u - uSnap;
		double vErr= v - vSnap;
		
		if ((uErr * uErr) <= (vErr * vErr)) return new Point2d(uSnap, v);
		else                                return new Point2d(u,     vSnap);
	}
	
	//--------------------------------------------------------------------------
	
	@Override
	public void pickCells(IIsectCollector collector, Point3d ptStart, Vector3d vUnitDir, ITest<AABox> boxTest)
	{
		Point3d ptPlane= null;
		Pair pairHit= null;
		// Without an orthographic camera, ptPlane stays null and no cell is reported.
		if (d_view.getCamera() instanceof OrthoCamera)
		{
			// plane paired with the rectangle's normal axis (0=X, 1=Y, 2=Z)
			for (Pair pairTest : new Pair[]
			{
				new Pair(new Plane3d(0, 0, 1, 0), (byte)2),
				new Pair(new Plane3d(0, 1, 0, 0), (byte)1),
				new Pair(new Plane3d(1, 0, 0, 0), (byte)0)
			})
			{
				Plane3d pPlane= (Plane3d)pairTest.v1;
				
				// The planes are tried in the order z, y, x, and the first one the ray meets wins;
				// its axis byte is kept in pairHit.
				Point3d ptSect= Inter3D.linePlaneIntersection(ptStart, vUnitDir, pPlane, 0.000001);
				if (ptSect!=null)
				{
					ptPlane= ptSect;
					pairHit= pairTest;
					break;
				}
			}
		}
		
		if (ptPlane==null) return;

		// The floor and ceiling of each coordinate in spacing units bound the cell. For spacing
		// 0.5 and x 1.3, x/sp is 2.6, so x0 is 1.0 and x1 is 1.5.
		double sp= getSpacing();
		double spInv= 1/sp;

		double x= ptPlane.x * spInv;
		double y= ptPlane.y * spInv;
		double z= ptPlane.z * spInv;
		
		double x0= Math.floor(x);
		double y0= Math.floor(y);
		double z0= Math.floor(z);
		
		double x1= Math.ceil(x);
		double y1= Math.ceil(y);
		double z1= Math.ceil(z);
		
		x0*=sp;	y0*=sp;	z0*=sp; x1*=sp;	y1*=sp;	z1*=sp;
		
		// A coordinate exactly on a grid line gives equal floor and ceil. Adding 1 to the upper
		// bound keeps the rectangle from having zero width.
		if (x0==x1) x1++;
		if (y0==y1) y1++;
		if (z0==z1) z1++;
		
		AARectangle rect= null;
		// The stored axis byte picks which two coordinates span the rectangle; the hit plane's own
		// coordinate is not used.
		switch((Byte)pairHit.v2)
		{
		case 0: rect= new AARectangle((byte)0, 0, y0, z0, y1, z1, false); break;
		case 1: rect= new AARectangle((byte)1, 0, x0, z0, x1, z1, false); break;
		case 2: rect= new AARectangle((byte)2, 0, x0, y0, x1, y1, false); break;
		}
		
		if (rect==null) return;
		// The rectangle is copied into a final local because the lambdas below can capture only
		// effectively final variables.
		final AARectangle frect= rect;
		
		// The face is reported at the plane hit, with the rectangle and its normal supplied
		// through the lambdas.
		collector.addFace(this, ptPlane, ()-> frect, ()-> frect.getNormal(true), IPrimProps.DEF);
	}
}
