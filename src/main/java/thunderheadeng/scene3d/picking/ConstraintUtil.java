package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class ConstraintUtil {
	public static boolean conflict(ISnapConstraint a, ISnapConstraint b){
		// A missing constraint never conflicts.
		if(a == null || b == null)
			return false;
		
		// Swapping puts the lower-ranked constraint in a, which halves the type cases below.
		if(rank(b) < rank(a)){
			ISnapConstraint temp = a;
			a = b;
			b = temp;
		}
		
		if(a instanceof LineConstraint){
			LineConstraint aLine = (LineConstraint) a;
			if(b instanceof LineConstraint){
				LineConstraint bLine = (LineConstraint) b;
				// Two lines conflict when their unit directions are perpendicular, i.e. the dot
				// product is within 1e-09 of zero. For example, directions (1,0,0) and (0,2,0)
				// give 0 and conflict.
				return theUtil.eq0(Util3D.normalize(aLine.dir).dot(Util3D.normalize(bLine.dir)), 1e-09);
			} else if(b instanceof PlanarConstraint){
				PlanarConstraint bPlanar = (PlanarConstraint) b;
				// A line conflicts with a plane when it runs along the plane's normal, with |dot|
				// within 1e-09 of 1.
				return theUtil.eq(Math.abs(Util3D.normalize(aLine.dir).dot(bPlanar.plane.getNormal())), 1.0, 1e-09);
			}
		}
		
		// Every other pairing, including any point and plane-with-plane, never conflicts.
		return false;
	}
	
	public static ISnapConstraint intersect(ISnapConstraint a, ISnapConstraint b) throws NoIntersectionException {
		// A null acts as no constraint, so the other one is returned unchanged.
		if(a == null && b == null) return null;
		else if(a == null) return b;
		else if(b == null) return a;
		
		if(rank(b) < rank(a)){
			ISnapConstraint temp = a;
			a = b;
			b = temp;
		}
		
		if(a instanceof PointConstraint){
			if(b instanceof PointConstraint) return intersect((PointConstraint)a, (PointConstraint)b);
			if(b instanceof LineConstraint) return intersect((PointConstraint)a, (LineConstraint)b);
			if(b instanceof PlanarConstraint) return intersect((PointConstraint)a, (PlanarConstraint)b);
		} else if(a instanceof LineConstraint){
			if(b instanceof LineConstraint) return intersect((LineConstraint)a, (LineConstraint)b);
			if(b instanceof PlanarConstraint) return intersect((LineConstraint)a, (PlanarConstraint)b);
		} else if(a instanceof PlanarConstraint){
			if(b instanceof PlanarConstraint) return intersect((PlanarConstraint)a, (PlanarConstraint)b);
		}
		
		// Reached for rank-3 constraints or any pair the branches above do not handle.
		throw new NoIntersectionException();
	}

	private static int rank(ISnapConstraint con){
		if(con instanceof PointConstraint) return 0;
		if(con instanceof LineConstraint) return 1;
		if(con instanceof PlanarConstraint) return 2;
		return 3;
	}
	
	public static ISnapConstraint intersect(PointConstraint a, PointConstraint b) throws NoIntersectionException {
		// Points that coincide within 1e-09 give the first point back.
		if(theUtil.eq0(a.p.distance(b.p), 1e-09))
			return a;
		throw new NoIntersectionException();
	}
	
	public static ISnapConstraint intersect(PointConstraint a, LineConstraint b) throws NoIntersectionException {
		// The squared-distance tolerance of 1e-12 equals a plain distance of 1e-06.
		if(theUtil.eq0(Inter3D.distSqToNearestPtOnLine(b.p, b.dir, a.p), 1e-12))
			return a;
		throw new NoIntersectionException();
	}
	
	public static ISnapConstraint intersect(PointConstraint a, PlanarConstraint b) throws NoIntersectionException {
		if(theUtil.eq0(b.plane.distance(a.p), 1e-09))
			return a;
		throw new NoIntersectionException();
	}

	public static ISnapConstraint intersect(LineConstraint a, LineConstraint b) throws NoIntersectionException {
		// Parallel or antiparallel lines meet only if collinear, and then the line itself is the
		// result.
		if(theUtil.eq(Math.abs(Util3D.normalize(a.dir).dot(Util3D.normalize(b.dir))), 1.0, 1e-09)){
			if(theUtil.eq0(Inter3D.distSqToNearestPtOnLine(a.p, a.dir, b.p), 1e-12))
				return a;
			throw new NoIntersectionException();
		} else {
			Point3d pta = new Point3d(), ptb = new Point3d();
			// Non-parallel lines yield a point only when their closest points lie within 1e-09 of
			// each other. Skew lines throw.
			boolean isect = Inter3D.lineLineProximity(pta, ptb, a.p, a.dir, b.p, b.dir);
			if(isect && theUtil.eq0(pta.distance(ptb), 1e-09)){
				return new PointConstraint(pta);
			}
			throw new NoIntersectionException();
		}
	}
	
	public static ISnapConstraint intersect(LineConstraint a, PlanarConstraint b) throws NoIntersectionException {
		// The line runs parallel to the plane. It meets the plane only by lying in it, and then
		// the whole line is the result.
		if(theUtil.eq0(b.plane.getNormal().dot(a.dir), 1e-09)){
			if(theUtil.eq0(b.plane.distance(a.p), 1e-09))
				return a;
			throw new NoIntersectionException();
		} else {
			Point3d pt = Inter3D.linePlaneIntersection(a.p, a.dir, b.plane, 1e-09);
			if(pt != null){
				return new PointConstraint(pt);
			}
			throw new NoIntersectionException();
		}
	}
	
	public static ISnapConstraint intersect(PlanarConstraint a, PlanarConstraint b) throws NoIntersectionException {
		// Parallel planes meet only if one plane's point lies on the other, and then the first
		// plane is returned.
		if(theUtil.eq(Math.abs(a.plane.getNormal().dot(b.plane.getNormal())), 1.0, 1e-09)){
			if(theUtil.eq0(a.plane.distance(b.plane.getPointOnPlane()), 1e-09))
				return a;
			throw new NoIntersectionException();
		} else {
			Tuple3d[] isect = Inter3D.planePlaneIsect(a.plane, b.plane, 1e-09);
			if(isect != null){
				// The two entries are used as a point on the line and its direction.
				return new LineConstraint((Point3d)isect[0], (Vector3d)isect[1]);
			}
			throw new NoIntersectionException();
		}
	}
	
	/**
	 * Checked, and carries no data beyond its type.
	 */
	public static class NoIntersectionException extends Exception { private static final long serialVersionUID = 7639806911259038116L; }
}
