/*
 * Treats a camera record as a view geometry property by exposing it as a point geometry,
 * CameraGeom, placed at the camera location. Generic geometry code can then move, transform or
 * optimize the camera as a point. setGeom takes the record back out of a CameraGeom, or moves the
 * camera to a plain point by translation. The view mode comes from the frustum type: an
 * orthographic frustum record means 2D. The camera is drawn as a green vertex of size 10.
 */
package eltabex.domain.view;

import java.awt.Color;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;

public class CameraState extends AViewGeomProp<CameraRecord>
    {
    static final long serialVersionUID = 1;

    public CameraState(CameraRecord val)
        { super(val); }
    
    @Override
    public CameraState clone()
        { return (CameraState)super.clone(); }

    @Override
    public void setGeom(IGeomNode geom)
        { setGeom(geom.flatten().getLocalGeom()); }

    /**
     * Any geometry other than a CameraGeom or a Point leaves the camera unchanged.
     */
    public void setGeom(IGeom geom)
        {
        if (geom instanceof CameraGeom)
            {
            CameraGeom camG = (CameraGeom)geom;
            set(camG.record);
            }
        else if (geom instanceof Point)
            {
            Point pt = (Point)geom;
            // Translating by the offset from the current location to the point moves location and
            // reference together, so the view direction is kept.
            Vector3d delta = Util3D.vector(get().loc,pt.loc);
            ITransform xform = TransformUtil.translate(delta.x,delta.y,delta.z);
            // transform returns a CameraGeom, so this recursive call takes the first branch.
            setGeom(getCameraGeom().transform(xform.getInfo(),1));
            }
        }

    @Override
    public IGeomNode getGeom()
        { return GeomNodeUtil.newNode(getCameraGeom()); }

    private CameraGeom getCameraGeom()
        { return new CameraGeom(get()); }

    public CameraRecord getCameraRecord()
        { return getCameraGeom().record; }

    public ViewMode getViewMode()
        {
        CameraRecord rec = get();
        return rec.frustum instanceof OrthoCamera.FrustumRecord ? ViewMode.MV_2D : ViewMode.MV_3D;
        }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props)
        { return new DisplayGeom(getGeom(),new IPrimProps.Vertex(Color.GREEN,10.0)); }

    @Override
    public boolean isEquiv(Object obj)
        { return this == obj; }

    private static class CameraGeom extends Point
        {
        private static final long serialVersionUID = -2076150722662797833L;
        public final CameraRecord record;

        public CameraGeom(CameraRecord rec)
            {
            super(rec.loc);
            record = rec;
            }

        @Override
        public CameraGeom optimize(IPointOptimizer optimizer)
            {
            // The optimizer may swap in shared equal points; when both come back unchanged, this
            // geometry is reused.
            Point3d loc = (Point3d)optimizer.getExisting(record.loc);
            Point3d ref = (Point3d)optimizer.getExisting(record.ref);

            if (loc == record.loc && ref == record.ref)
                return this;
            else
                {
                CameraRecord rec = new CameraRecord(loc,ref,record.up,record.zoom,record.zoomLoc,record.near,record.far,record.frustum);
                return new CameraGeom(rec);
                }
            }

        @Override
        public CameraGeom transform(TransformInfo xform, int hint)
            {
            // Skips both the matrix work and the re-orthogonalization of up.
            if (xform.isIdentity())
                return this;

            Matrix4d xMat = xform.getMatrix();
            Point3d loc = Util3D.xform(xMat,record.loc);
            Point3d ref = Util3D.xform(xMat,record.ref);
            Vector3d up = Util3D.xform(xMat,record.up);

            Vector3d refVec = Util3D.vector(loc,ref);
            // Sets up to (refVec × up) × refVec, which is perpendicular to the view direction. For
            // refVec (0,0,-1) and up (0,1,0), the inner product is (1,0,0) and the result is
            // (0,1,0).
            up.cross(Util3D.cross(refVec,up),refVec);
            // A zero result from safeNormalize means no usable up vector, so the untransformed
            // camera is kept.
            if (Util3D.safeNormalize(up,1e-6) == 0)
                return this;

            CameraRecord rec = new CameraRecord(loc,ref,up,record.zoom,record.zoomLoc,record.near,record.far,record.frustum);
            return new CameraGeom(rec);
            }
        }
    }
