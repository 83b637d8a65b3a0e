/*
 * Builds a renderable actor on the native side by turning each Java call into a queued native
 * call: geometry additions, render flags and colors all go through Native.manager.execMethod with
 * an integer method id, and nothing is drawn in Java. Three default colors, for lines, faces and
 * points, are kept locally and used by the add overloads that take no color. Visibility and the
 * selection key are held in fields so they can be read back without a native round trip. Triangle
 * and quad additions also send a unit normal computed here from their first three vertices.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.geom.Point2D;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.io.nativexfer.Native;

public class GenericActor extends Object3D implements IRenderable
{
    private static final long serialVersionUID = -3273507549051213667L;
    
    /**
     * Method ids passed as the third argument to execMethod to pick the native operation; values 0
     * to 18 are all distinct, so changing a value changes which native operation a call reaches.
     */
    private static final int resetData = 0;
    private static final int finalizeData = 1;
    private static final int setSelectionKey = 2;
    private static final int setVisible = 3;
    private static final int setTexture = 4;
    private static final int setLineStipplePattern = 5;
    private static final int setPolygonStipplePattern = 6;
    
    private static final int addPoint = 7;
    private static final int addLine = 8;
    private static final int addQuad = 9;
    private static final int addTriangle = 10;
    private static final int addTexturedQuad = 11;
    private static final int setTransform = 12;
    
    private static final int setCullFrontFace = 13;
    private static final int setWireframe = 14;
    private static final int setLineWidth = 15;
    private static final int setOpacity = 16;
    
    private static final int setColor = 17;
    private static final int setPointSize = 18;
    
    /**
     * Defaults are opaque green lines, mid gray faces and opaque red points, as RGBA floats in
     * 0..1.
     */
    private static final Color DEF_LINE_COLOR = new Color(0f, 1f, 0f, 1f);
    private static final Color DEF_POLY_COLOR = new Color(0.5f, 0.5f, 0.5f, 1);
    private static final Color DEF_POINT_COLOR = new Color(1f, 0f, 0f, 1f);
    
    /**
     * Used by the color-less add overloads; the set*Color methods below replace these locally and
     * send nothing, so they only affect later add calls.
     */
    private Color d_lineColor = DEF_LINE_COLOR;
    private Color d_polyColor = DEF_POLY_COLOR;
    private Color d_pointColor = DEF_POINT_COLOR;
    /**
     * Starts true to match the guard in setVisible, so a first setVisible(true) sends nothing.
     */
    private boolean d_visible = true;
    /**
     * Stored only in Java and returned by getSelectionKey.
     */
    private int d_selectionKey;
    
    @Override
    public Class resolveNativeClass()
    {
        return GenericActor.class;
    }
    
    public void resetData()
    {
        Native.manager.execMethod(GenericActor.class, this, resetData);
    }
    public void finalizeData()
    {
        Native.manager.execMethod(GenericActor.class, this, finalizeData);
    }
    public Object getData()
    {
        return null;
    }
    
    //access/mutation
    public void setSelectionKey(int key)
    {
        d_selectionKey = key;
    }
    public int getSelectionKey()
    {
        return d_selectionKey;
    }
    @Override
    public void setVisible(boolean visible)
    {
        // An unchanged state queues no native call, so repeated calls add no duplicate commands.
        if(visible == d_visible)
        {
            return;
        }
        d_visible = visible;
        Native.manager.execMethod(GenericActor.class, this, setVisible, visible);
    }
    @Override
    public boolean isVisible()
    {
        return d_visible;
    }
    //render params
    public void setLineStipplePattern(int factor, short pattern)
    {
        Native.manager.execMethod(GenericActor.class, this, setLineStipplePattern, factor, pattern);
    }
    public void setPolygonStipplePattern(byte[] pattern)
    {
        // The length goes first so the receiver knows how many pattern bytes follow.
        Native.manager.execMethod(GenericActor.class, this, setPolygonStipplePattern, pattern.length,
            pattern);
    }
    
    /**
     * Fills a new array with the color's four components; for DEF_POLY_COLOR this gives {0.5, 0.5,
     * 0.5, 1}.
     */
    private final float[] getComps(Color c)
    {
        float[] comp = new float[4];
        c.getComponents(comp);
        return comp;
    }
    
    public void setFaceColor(Color color)
    {
        d_polyColor = color;
    }
    
    public void setEdgeColor(Color color)
    {
        d_lineColor = color;
    }
    
    public void setVertexColor(Color color)
    {
        d_pointColor = color;
    }
    
    public void setColor(Color color)
    {
        // The components are sent as a single float[] argument.
        Native.manager.execMethod(GenericActor.class, this, setColor, new Object[] {
            getComps(color)
        });
    }
    
    //building
    public void addPoint(Point3d point)
    {
        // Reads d_pointColor at call time, so changing it later does not recolor points already
        // sent.
        addPoint(point, d_pointColor);
    }
    
    public void addPoint(Point3d point, Color color)
    {
        // Argument order is the color components first, then x, y, z as doubles.
        Native.manager.execMethod(GenericActor.class, this, addPoint,
            getComps(color),
            point.x, point.y, point.z);
    }
    
    public void addLine(Point3d p1, Point3d p2)
    {
        addLine(p1, p2, d_lineColor);
    }
    
    public void addLine(Point3d p1, Point3d p2, Color color)
    {
        Native.manager.execMethod(GenericActor.class, this, addLine,
            getComps(color),
            p1.x, p1.y, p1.z,
            p2.x, p2.y, p2.z);
    }
    public void addTriangle(Point3d p1, Point3d p2, Point3d p3)
    {
        addTriangle(p1, p2, p3, d_polyColor);
    }
    public void addTriangle(Point3d p1, Point3d p2, Point3d p3, Color color)
    {
        // The normal follows the vertex order, so swapping two vertices flips its direction.
        Vector3d norm = calcNormal(p1, p2, p3);
        Native.manager.execMethod(GenericActor.class, this, addTriangle,
            getComps(color),
            norm.x, norm.y, norm.z,
            p1.x, p1.y, p1.z,
            p2.x, p2.y, p2.z,
            p3.x, p3.y, p3.z);
    }
    public void addQuad(Point3d p1, Point3d p2, Point3d p3, Point3d p4)
    {
        addQuad(p1, p2, p3, p4, d_polyColor);
    }
    public void addQuad(Point3d p1, Point3d p2, Point3d p3, Point3d p4, Color color)
    {
        // Only p1, p2 and p3 set the normal; p4 has no influence on it, so a non-planar quad is
        // shaded with the normal of its first three corners.
        Vector3d norm = calcNormal(p1, p2, p3);
        Native.manager.execMethod(GenericActor.class, this, addQuad,
            getComps(color),
            norm.x, norm.y, norm.z,
            p1.x, p1.y, p1.z,
            p2.x, p2.y, p2.z,
            p3.x, p3.y, p3.z,
            p4.x, p4.y, p4.z);
    }
    public void addTexturedQuad(Point3d p1, Point3d p2, Point3d p3, Point3d p4, Point2D t1,
        Point2D t2, Point2D t3, Point2D t4)
    {
    }
    /**
     * Unit normal by the right-hand rule, (p2 - p1) x (p3 - p1). For p1=(0,0,0), p2=(1,0,0),
     * p3=(0,1,0): v1=(1,0,0), v2=(0,1,0), cross=(0,0,1), already unit length. Collinear points
     * give a zero cross product, which normalize cannot scale to length 1.
     */
    private static Vector3d calcNormal(Point3d p1, Point3d p2, Point3d p3)
    {
        // calculate normal
        Vector3d v1 = new Vector3d();
        v1.sub(p2, p1);
        Vector3d v2 = new Vector3d();
        v2.sub(p3, p1);
        Vector3d vn = new Vector3d();
        vn.cross(v1, v2);
        vn.normalize();
        return vn;
    }
    
    public void addTriangleStrip(Point3d[] strip, Color color)
    {
    }
    public void setTransform(Matrix4d trans)
    {
    }
    
    /**
     * Each render setting from here down is sent straight to the native side and is not stored in
     * Java, so none of them has a getter.
     */
    public void setCullFrontFace(boolean cullFrontFace)
    {
        Native.manager.execMethod(GenericActor.class, this, setCullFrontFace, cullFrontFace);
    }
    public void setWireframe(boolean wireframe)
    {
        Native.manager.execMethod(GenericActor.class, this, setWireframe, wireframe);
    }
    public void setPointSize(double size)
    {
        Native.manager.execMethod(GenericActor.class, this, setPointSize, size);
    }
    public void setLineWidth(double size)
    {
        Native.manager.execMethod(GenericActor.class, this, setLineWidth, size);
    }
    public void setOpacity(double opacity)
    {
        Native.manager.execMethod(GenericActor.class, this, setOpacity, opacity);
    }
}
