/*
 * Serializes the geometry of an IGeomSource into the native stream as a flat sequence of typed
 * primitive records, closed by a GT_END tag. writeNativeData asks the source for a DisplayGeom
 * built with the display props, then writeGeom walks it recursively, dispatching on runtime type
 * and advancing a running primitive index that picks each primitive's IPrimProps from the props
 * source. Simple primitives get their own header and metadata, while meshes, curves and faces go
 * through writeMesh. writeMesh compacts per-primitive props into a shared table and, when textures
 * are used, generates UV coordinates, splitting shared vertices whose UVs conflict. Selection
 * state is held in a field, and only changes are sent natively.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IGeomSource;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.ITexCoordGenerator;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;

public class GeomDisplay extends ISceneObject
{
    private static final long serialVersionUID = 6764469365996011489L;
    
    /**
     * Method id passed to execMethod for a selection change.
     */
    private static final int method_setSelected = 0;
    
    @Override
    public Class resolveNativeClass()
    {
        return GeomDisplay.class;
    }
    
    /**
     * Ordinals are written as type tags, so reordering or inserting constants changes the values
     * the stream carries; GT_END, ordinal 0, closes the primitive list.
     */
    private static enum GeomType
    {
        GT_END, // done
        GT_POINT,
        GT_LINE_STRIP,
        GT_LINESEG, // single segment
        GT_TRIANGLE,
        GT_QUAD, // convex quad
        GT_POLYGON,
        GT_MESH
    }
    
    // for selection
    private boolean d_selected = false;
    
    /**
     * Supplies the curve and face tolerances and the native material conversion, and is passed to
     * the source when the DisplayGeom is built.
     */
    private INativeDisplayProps d_dispProps;
    
    // what to draw
    private IGeomSource d_source;
    
    public GeomDisplay(INativeDisplayProps dispProps, IGeomSource source)
    {
        d_dispProps = dispProps;
        d_source = source;
        nativeConstructed(GeomDisplay.class);
    }
    
    public IDisplayable[] getDisplayObjs()
    {
        return new IDisplayable[] { this };
    }
    public INativeDisplayProps getDisplayProps()
    {
        return d_dispProps;
    }

    // internal
    public void setSelected(boolean selected)
    {
        // An unchanged selection queues no native call.
        if(d_selected == selected) return;
        d_selected = selected;
        Native.manager.execMethod(GeomDisplay.class, this, method_setSelected, selected);
    }
    public boolean isSelected()
    {
        return d_selected;
    }
    
    public IGeomSource getSource()
    {
        return d_source;
    }
    public void setSource(IGeomSource source)
    {
        d_source = source;
        update();
    }
    public void update()
    {
        super.markNativeDirty();
    }
    
    @Override
    public void writeNativeData(INativeStream stream)
    {
        super.writeNativeData(stream);
        
        // Four zero ints follow the superclass data as a fixed header before the primitives.
        stream.writeInts(0, 0, 0, 0);
        
        // Geometry, per-primitive props and the UV generator all come from the source for the
        // current display props.
        DisplayGeom displayGeom = d_source.getDisplayGeom(d_dispProps);
        
        // write primitives (iterate as flat array)
        writeGeom(stream, displayGeom.geom, displayGeom.props, 0, displayGeom.texuv);
        // The stream carries no primitive count, only this end tag after the last record.
        stream.writeInt(GeomType.GT_END.ordinal()); // done
    }
    
    /**
     * Returns the props index after the last primitive this geometry used; callers pass it into
     * the next call so props stay aligned with primitives in flat order. Triangle and Quad are
     * tested before IPolygon because they are polygons too (generateTexUV builds them as
     * IPolygon), and would otherwise be written as GT_POLYGON.
     */
    private int writeGeom(INativeStream stream, IGeom geom, IPropsSrc props, int index,
        ITexCoordGenerator texCoordGen)
    {
        if(geom instanceof Point)
        {
            // Points, segments and polylines each take one props entry and never get texture
            // coordinates.
            writePoint(stream, (Point) geom, props.get(index++));
        }
        else if(geom instanceof LineSeg)
        {
            writeLineSeg(stream, (LineSeg) geom, props.get(index++));
        }
        else if(geom instanceof PolyLine)
        {
            writeLineStrip(stream, (PolyLine) geom, props.get(index++));
        }
        else if(geom instanceof Triangle)
        {
            // The index before the increment is also the primitive index handed to the UV
            // generator.
            writeTriangle(stream, (Triangle) geom, props.get(index), index, texCoordGen);
            index++;
        }
        else if(geom instanceof Quad)
        {
            writeQuad(stream, (Quad) geom, props.get(index), index, texCoordGen);
            index++;
        }
        else if(geom instanceof IPolygon)
        {
            writePoly(stream, (IPolygon) geom, props.get(index), index, texCoordGen);
            index++;
        }
        else if(geom instanceof Mesh)
        {
            // special case: explicitly send mesh index array
            Mesh mesh = (Mesh) geom;
            index = writeMesh(stream, mesh, props, index, texCoordGen, null);
        }
        else if(geom instanceof ICurve)
        {
            // Curves and faces are turned into a mesh at the display tolerance and written as one
            // primitive; writeMesh sees this from its non-null last argument.
            Mesh mesh = ((ICurve) geom).getSegments(d_dispProps.getCurveError());
            index = writeMesh(stream, mesh, props, index, texCoordGen, (ICurve) geom);
        }
        else if(geom instanceof IFace)
        {
            Mesh mesh = ((IFace) geom).triangulate(d_dispProps.getFaceError());
            index = writeMesh(stream, mesh, props, index, texCoordGen, (IFace) geom);
        }
        else
        {
            // Other geometry is split into parts, and each part is written recursively with the
            // same running index.
            if(geom.canExplode())
            {
                for(IGeom prim : geom.explode(new ArrayList<IGeom>()))
                {
                    index = writeGeom(stream, prim, props, index, texCoordGen);
                }
            }
            else
            {
                // A geometry that cannot be split is expected to hold no primitives; the index is
                // still advanced by its count so later props stay aligned.
                assert geom.getNumPrims(7) == 0;
                index += geom.getNumPrims(7);
            }
        }
        return index;
    }
    
    /**
     * Returns an empty list when the props need no texture, so the writer emits a zero count and
     * no coordinates.
     */
    private static List<Point2d> generateTexUV(IPolygon poly, IPrimProps props, int primIndex,
        ITexCoordGenerator texCoordGen)
    {
        if(needsTexUV(props))
        {
            List<Point2d> texUV = new ArrayList<Point2d>();
            texCoordGen.generate(primIndex, poly, props, texUV);
            return texUV;
        }
        return Collections.EMPTY_LIST;
    }
    
    private static void write(INativeStream stream, List<Point2d> texUV)
    {
        // The count comes first, then the x and y of each coordinate, narrowed to float.
        stream.writeInt(texUV.size());
        for(Point2d coord : texUV)
        {
            stream.writeFloat((float) coord.x);
            stream.writeFloat((float) coord.y);
        }
    }
    
    // writeNativeData IMPLEMENTATION, writes everything exactly (no changes!)
    
    private void writePoint(INativeStream stream, Point point, IPrimProps props)
    {
        // Each simple record is a type tag, the metadata from writeMeta, then its payload.
        beginGeom(stream, point, GeomType.GT_POINT.ordinal(), props);
        write(stream, point.loc);
    }
    
    private void writeLineSeg(INativeStream stream, LineSeg line, IPrimProps props)
    {
        beginGeom(stream, line, GeomType.GT_LINESEG.ordinal(), props);
        write(stream, line.p1, line.p2);
    }
    
    private void writeLineStrip(INativeStream stream, PolyLine polyLine, IPrimProps props)
    {
        beginGeom(stream, polyLine, GeomType.GT_LINE_STRIP.ordinal(), props);
        // A strip carries its vertex count before the vertices; a segment writes exactly two
        // points with no count.
        writeArray(stream, polyLine.verts);
    }
    
    private void writeTriangle(INativeStream stream, Triangle tri, IPrimProps props, int index,
        ITexCoordGenerator texCoordGen)
    {
        beginGeom(stream, tri, GeomType.GT_TRIANGLE.ordinal(), props);
        // The UV list, with its count, comes before the corner points.
        write(stream, generateTexUV(tri, props, index, texCoordGen));
        write(stream, tri.p1, tri.p2, tri.p3);
    }
    
    private void writeQuad(INativeStream stream, Quad quad, IPrimProps props, int index,
        ITexCoordGenerator texCoordGen)
    {
        beginGeom(stream, quad, GeomType.GT_QUAD.ordinal(), props);
        write(stream, generateTexUV(quad, props, index, texCoordGen));
        write(stream, quad.p1, quad.p2, quad.p3, quad.p4);
    }
    
    private void writePoly(INativeStream stream, IPolygon poly, IPrimProps props, int index,
        ITexCoordGenerator texCoordGen)
    {
        beginGeom(stream, poly, GeomType.GT_POLYGON.ordinal(), props);
        write(stream, generateTexUV(poly, props, index, texCoordGen));
        // The payload is the loop count, then each loop's point count and points; a square with
        // one square hole writes 2, then 4 and four points, then 4 and four points.
        stream.writeInt(poly.getNumLoops()); // loop count
        
        // write each loop
        for(int x = 0; x < poly.getNumLoops(); ++x)
        {
            stream.writeInt(poly.getNumPoints(x)); // point count
            // write points
            for(int y = 0; y < poly.getNumPoints(x); ++y)
            {
                write(stream, poly.getPoint(x, y));
            }
        }
    }
    
    /**
     * A mesh record holds the GT_MESH tag, mesh flag 2 as a boolean, the element type tag, the
     * props table, then the vertices, UVs and indices. Returns the index advanced past the
     * primitives covered.
     */
    private int writeMesh(INativeStream stream, Mesh mesh, IPropsSrc props, int index,
        ITexCoordGenerator texCoordGen, IPrimitive prim)
    {
        stream.writeInt(GeomType.GT_MESH.ordinal());
        stream.writeBoolean(mesh.testFlag(2));
        switch(mesh.primtype)
        {
            case 0: // point list
                stream.writeInt(GeomType.GT_POINT.ordinal());
                break;
            case 1: // segment list
                stream.writeInt(GeomType.GT_LINESEG.ordinal());
                break;
            case 2: // triangle list
                stream.writeInt(GeomType.GT_TRIANGLE.ordinal());
                break;
            case 3: // quad list
                stream.writeInt(GeomType.GT_QUAD.ordinal());
                break;
            default: // internal consistency check!
                assert false;
                break;
        }
        
        // only triangle and quad meshes get texture coordinates
        boolean genTexUV = mesh.primtype == 2 || mesh.primtype == 3;
        boolean hasPrimProps = false;
        
        int pcount = mesh.getNumPrims(7);
        // in case of curves/faces, we know we only have one primitive!
        if(prim != null)
        {
            // A converted curve or face counts as one primitive however many elements its mesh
            // holds, so it uses one props entry.
            pcount = 1;
        }
        
        // write PropsSrc data
        if(props.isUniform(index, pcount))
        {
            // simple case, uniform props!
            stream.writeInt(1);
            // The uniform case writes a table size of 1 and a single metadata block, with no
            // per-primitive index array.
            IPrimProps uniProps = props.get(index);
            writeMeta(stream, mesh, uniProps); // write: geometry-associated meta-data
            hasPrimProps = genTexUV && needsTexUV(uniProps);
        }
        else
        {
            // Maps each distinct props key to a table slot, with slots given out 0, 1, 2 in
            // first-seen order; keySet must iterate in that order so the metadata blocks line up
            // with propIndexes. Props A, B, A give A=0, B=1, propIndexes {0,1,0} and a table size
            // of 2.
            Map<IPrimProps, Integer> primProps = new LinkedIdentityHashMap<IPrimProps, Integer>();
            // build maps (identical props --> props index)
            int[] propIndexes = new int[pcount];
            for(int x = 0; x < pcount; ++x)
            {
                IPrimProps primProp = props.get(index + x);
                // Becomes true once any textured props appear; only triangle and quad meshes can
                // set it.
                hasPrimProps =
                    hasPrimProps || (genTexUV && needsTexUV(primProp));
                
                Integer key = primProps.get(primProp);
                if(key == null)
                {
                    key = primProps.size();
                    primProps.put(primProp, key);
                }
                propIndexes[x] = key; // map is nicely compacted!!
            }
            // The table size is written even when it is 0 (pcount 0), and then no metadata or
            // index array follows.
            stream.writeInt(primProps.size());
            // When only one distinct props object appears, it is written like the uniform case,
            // without the index array.
            if(primProps.size() == 1)
            {
                // all use same prims! write similar to uniform case
                writeMeta(stream, mesh, primProps.keySet().iterator().next());
            }
            else if(!primProps.isEmpty())
            {
                // write each properties set, then write the index array
                for(IPrimProps primProp : primProps.keySet())
                {
                    writeMeta(stream, mesh, primProp);
                }
                // The index array is written only for two or more distinct props.
                writeArray(stream, propIndexes);
            }
        }
        
        List<Point2d> texUVAray = Collections.EMPTY_LIST;
        if(hasPrimProps)
        {
            if(prim != null)
            {
                // faster version to generate uv data!
                texUVAray = new ArrayList<Point2d>();
                // With a source face at hand, the generator gets the face, its props and the mesh,
                // and fills the UVs in one call.
                texCoordGen.generate(index, (IFace) prim, props.get(index), mesh, texUVAray);
            }
            else
            {
                // messy sh*t, we have to do EVERYTHING
                // results in UV data AND new mesh!
                Pair<Mesh, List<Point2d>> mesh_uv =
                    generateTexUV(texCoordGen, mesh, props, index, pcount);
                // save results!
                mesh = mesh_uv.v1;
                // The returned mesh may have extra vertices, so the vertices and indices written
                // below must come from it and not from the original.
                texUVAray = mesh_uv.v2;
            }
        }
        
        // write TexUV array
        // arrays containing data per-vertex
        writeArray(stream, mesh.vertices);
        // UVs follow the vertices they belong to; an empty list writes a count of 0.
        write(stream, texUVAray);
        
        // write indices
        writeArray(stream, mesh.indices);
        
        // Covers pcount primitives: index 3 with a four-triangle mesh returns 7, while a curve or
        // face at index 3 returns 4.
        return index + pcount;
    }
    
    private static boolean needsTexUV(IPrimProps prop)
    {
        // A material needs UVs when its diffuse or specular pair has a non-null second value or
        // its normal entry is set; a missing material needs none.
        IMaterial mat = prop.getMaterial();
        return mat != null && (mat.getDiffuse().v2 != null || mat.getNormal() != null ||
            mat.getSpecular().v2 != null);
    }
    
    // generates new TexUV coords, PROCESSES NEW MESH!
    private static Pair<Mesh, List<Point2d>> generateTexUV(ITexCoordGenerator texCoordGen,
        Mesh mesh, IPropsSrc props, int startIdx, int numPrims)
    {    
        // Vertices that no textured primitive claims get this (0,0) at the end.
        Point2d zeroPt = new Point2d(0, 0);
        // One UV slot per vertex, null until a textured primitive claims it; this list grows in
        // step with newVerts, so slot i always belongs to vertex i.
        List<Point2d> texUV = new ArrayList<Point2d>(mesh.vertices.length);
        for(int x = 0; x < mesh.vertices.length; ++x)
        {
            texUV.add(null); //default data
        }
        List<Point3d> newVerts = new ArrayList<Point3d>(Arrays.asList(mesh.vertices));
        
        // build index array
        int[] newIdxAry = new int[mesh.indices.length];
        // Quads use 4 indices per primitive and anything else uses 3; mesh.indices is read as
        // consecutive groups of that size.
        int primFaceCnt = mesh.primtype == 3 ? 4 : 3; // vert/face
        int primIdx = 0;
        
        // points, used to generate TexUV
        List<Point2d> texAry = new ArrayList<Point2d>(primFaceCnt);
        for(int idxIdx = 0; idxIdx < mesh.indices.length; primIdx++, idxIdx += primFaceCnt)
        {
            IPrimProps prim = props.get(startIdx + primIdx);
            // Untextured primitives keep their original indices and leave the UV slots untouched.
            if(!needsTexUV(prim))
            {
                // simple case: copy indices over
                for(int x = 0; x < primFaceCnt; ++x)
                {
                    // copy old index
                    newIdxAry[idxIdx + x] = mesh.indices[idxIdx + x];
                }
                continue; // done!
            }
            
            // complex case (we DO have UV data!)
            IPolygon poly;
            if(mesh.primtype == 2)
            {
                poly =
                    new Triangle(mesh.vertices[mesh.indices[idxIdx + 0]],
                        mesh.vertices[mesh.indices[idxIdx + 1]],
                        mesh.vertices[mesh.indices[idxIdx + 2]]);
            }
            else
            {
                poly =
                    new Quad(mesh.vertices[mesh.indices[idxIdx + 0]],
                        mesh.vertices[mesh.indices[idxIdx + 1]],
                        mesh.vertices[mesh.indices[idxIdx + 2]],
                        mesh.vertices[mesh.indices[idxIdx + 3]]);
            }
            texAry.clear();
            // The generator gets the same primitive index that was used for the props lookup.
            texCoordGen.generate(startIdx + primIdx, poly, prim, texAry);
            assert texAry.size() == primFaceCnt;
            
            // for each vertex, need to check if it's ok or not!
            for(int idx = 0; idx < primFaceCnt; ++idx)
            {
                // map to real primitive/index
                int triIdx = mesh.indices[idxIdx + idx];
                // A vertex keeps its index when it is unclaimed or its existing UV matches;
                // otherwise a copy is appended. With 6 vertices, if vertex 2 was claimed at (0,0)
                // and is later needed at (1,0), the copy becomes index 6, and newVerts and texUV
                // both grow to 7.
                int realIdx = triIdx;
                Point2d test = texUV.get(triIdx);
                Point2d newTest = texAry.get(idx);
                if(test == null)
                {
                    // no texUV yet for this vertex!
                    texUV.set(triIdx, newTest);
                }
                else if(!test.equals(newTest))
                {
                    // oops! used before, with different TexUV!!
                    // ...must duplicate + use new index + new texUV!!
                    realIdx = newVerts.size();
                    newVerts.add(mesh.vertices[triIdx]);
                    texUV.add(newTest);
                }
                //map data:
                newIdxAry[idxIdx + idx] = realIdx;
            }
        }
        
        // assign fallback TexUV for vertices that have no data!
        for(int x = 0; x < texUV.size(); ++x)
        {
            if(texUV.get(x) == null)
            {
                // Every gap is filled with the one shared zeroPt instance.
                texUV.set(x, zeroPt);
            }
        }
        
        // The original vertex array is reused when no vertex was split.
        Point3d[] outVerts = mesh.vertices;
        if(newVerts.size() != mesh.vertices.length)
        {
            outVerts = newVerts.toArray(new Point3d[newVerts.size()]);
        }
        // Flags and primtype carry over unchanged; only the vertices and indices can differ.
        Mesh outMesh = new Mesh(outVerts, newIdxAry, mesh.primtype, mesh.flags);
        
        return new Pair(outMesh, texUV);
    }
    
    //helpers
    
    private void beginGeom(INativeStream stream, IGeom geom, int type, IPrimProps props)
    {
        stream.writeInt(type);
        writeMeta(stream, geom, props);
    }
    
    /**
     * The metadata block is the native material (null when there is none), a color-present boolean
     * plus RGBA floats, edge width and point size as floats, then the cull-face boolean. The
     * assert requires a color, a material or both.
     */
    private void writeMeta(INativeStream stream, IGeom geom, IPrimProps props)
    {
        IMaterial mat = props.getMaterial();
        Material matData = null;
        if(mat != null)
        {
            // The display props convert the scene material into its native form.
            matData = d_dispProps.getNativeMat(mat);
        }
        stream.write(matData);
        
        Color color = props.getColor();
        assert color != null || mat != null: "Either a material or a color must be specified.";
        stream.writeBoolean(color != null);
        if(color != null)
        {
            write(stream, color);
        }
        {
            stream.writeFloat((float) props.getEdgeWidth());
            stream.writeFloat((float) props.getPointSize());
        }
        
        {
            stream.writeBoolean(props.getCullFace());
        }
    }
    
    private void write(INativeStream stream, Color color)
    {
        float[] comps = new float[4];
        color.getComponents(comps);
        // Written in the order getComponents returns them; for an sRGB color that is red, green,
        // blue, alpha in 0..1.
        stream.writeFloats(comps[0], comps[1], comps[2], comps[3]);
    }
    
    // constant-format output + object construction
    
    private void writeArray(INativeStream stream, Point3d... points)
    {
        // This is the counted form; write(Point3d...) alone emits no count and is used where the
        // point count is fixed by the record type.
        stream.writeInt(points.length);
        write(stream, points);
    }
    private void write(INativeStream stream, Point3d... points)
    {
        for(Point3d point : points)
        {
            write(stream, point);
        }
    }
    
    private void writeArray(INativeStream stream, int... indices)
    {
        stream.writeInt(indices.length);
        for(int index : indices)
        {
            stream.writeInt(index);
        }
    }
    
    private void write(INativeStream stream, Point3d point)
    {
        // Coordinates are narrowed from double to float.
        stream.writeFloats((float) point.x, (float) point.y, (float) point.z);
    }
}
