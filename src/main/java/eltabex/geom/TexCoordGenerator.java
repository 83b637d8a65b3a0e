package eltabex.geom;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.geom.TexOrigin;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Texture coordinates of an object's faces, projected along the axis each face
 * faces most, measured from the texture origin.
 */
public final class TexCoordGenerator implements IElemSource<Point2d> {
	private static final long serialVersionUID = 1L;

	private final Point3d d_origin;

	private TexCoordGenerator(Point3d origin) {
		d_origin = origin;
	}

	/**
	 * The texture coordinates of the node's faces for the texture origin: a
	 * world point, or a point relative to the least corner of the node.
	 */
	public static IElemSource<Point2d> newGenerator(IGeomNode node, TexOrigin to) {
		Point3d origin = to.getLocal().getPoint3dValue(Geometry.LU);
		// For a relative origin the offset is added to the box's least corner. Example: min (2, 3,
		// 0) with offset (1, 0, 0) gives origin (3, 3, 0).
		if (to.isRelativeToObj())
			origin.add(node.getBoundingBox(new AABox()).getMin());
		return new TexCoordGenerator(origin);
	}

	public IElemSource<Point2d> getPrimSource(int prim) {
		// Every primitive uses this same generator.
		return this;
	}

	public Point2d getVertexElement(IPolygon poly, int vert, Elements.Orient orient, IPrimProps props) {
		// The vertex is copied so that sub doesn't change the polygon.
		Point3d p = new Point3d(PolyUtil.getAllVerts(poly, false)[vert]);
		p.sub(d_origin);
		Vector3d n = poly.getPlane(true).getNormal();
		// The axis the normal leans on most picks the projection; ties go to x, then y.
		double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
		// seen from outside the face, u runs right and v up
		if (ax >= ay && ax >= az)
			return new Point2d(n.x > 0 ? p.y : -p.y, p.z);
		if (ay >= az)
			return new Point2d(n.y > 0 ? -p.x : p.x, p.z);
		// Faces looking along z use y as v.
		return new Point2d(n.z > 0 ? p.x : -p.x, p.y);
	}
}
