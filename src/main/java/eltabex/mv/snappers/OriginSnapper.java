/*
 * Pick-only snap target for a coordinate origin. It draws nothing and ignores box picks. When a
 * pick ray is tested, it offers the origin as a vertex hit and the nearest points on its three
 * axis lines as edge hits. The origin and axes are taken through the inherited transform, so the
 * same code serves a moved or rotated origin.
 */
package eltabex.mv.snappers;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.nativebuffered.OriginDisp;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

public class OriginSnapper extends OriginDisp implements ISnapper
{
	private static final long 				serialVersionUID= -6802169228030203862L;

	//--------------------------------------------------------------------------
	

	public OriginSnapper()
	{
	}

	public OriginSnapper(Matrix4d mXform)
	{
		super(mXform);
	}

	//--------------------------------------------------------------------------
	
	@Override
	public AABox getBounds()
	{
		// The box is infinite in every direction, matching axis lines that have no end.
		return new AABox(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
	}

	//--------------------------------------------------------------------------

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps dprops)
	{
		// The geometry is empty because this class contributes picking only, with no drawing of
		// its own.
		return DisplayGeom.EMPTY;
	}

	//--------------------------------------------------------------------------
	
	@Override
	public void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull hull)
	{
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d ptStart, Point3d ptEnd, Vector3d vUnitDir, ITest<AABox> boxTest)
	{
		// The filter can reject the whole object or just one geometry type. With neither edges nor
		// vertices wanted, there is nothing to report.
		if (!filter.acceptPickObject(this)) return;
		
		boolean bAcceptEdge=filter.acceptGeomType(this, GeomType.EDGE);
		boolean bAcceptVertex=filter.acceptGeomType(this, GeomType.VERTEX);
		if (!bAcceptEdge && !bAcceptVertex) return;
		
		// The unit origin and the three positive unit axes are mapped through the transform,
		// giving the origin and axis directions in world space.
		Point3d ptOrigin= Util3D.xform(getTransform(), GeomConstants.PNT3D_ORIGIN);
		Vector3d[] avAxes=
		{
			Util3D.xform(getTransform(), GeomConstants.VEC3D_XPOS),
			Util3D.xform(getTransform(), GeomConstants.VEC3D_YPOS),
			Util3D.xform(getTransform(), GeomConstants.VEC3D_ZPOS),
		};
		
		if (bAcceptEdge)
		{
			for (Vector3d vAxis : avAxes)
			{
				Point3d ptClosest=new Point3d();
				// For each axis, lineLineProximity finds the point on the axis line closest to the
				// pick ray. That point is added, as an infinite edge hit with no geometry object,
				// only when the call reports success.
				if (Inter3D.lineLineProximity(ptClosest, null, ptOrigin, vAxis, ptStart, vUnitDir))
				{
					collector.addInfinite(this, ptClosest, GeomType.EDGE, null);
				}
			}
		}
		
		if (bAcceptVertex)
		{
			// The vertex hit also carries a Point object built at the origin.
			collector.addInfinite(this, ptOrigin, GeomType.VERTEX, new Point(ptOrigin));
		}
	}
}
