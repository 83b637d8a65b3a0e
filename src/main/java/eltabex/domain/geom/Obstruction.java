/*
 * Models an FDS obstruction as a transformable geometry node with per-face surfaces, colors,
 * texture origin, bulk density and option flags, and builds its rasterized, display and hole-cut
 * forms. Display building first tries the rasterized form, then converts the obstruction and each
 * nearby hole into NMT models, subtracts the holes with BooleanOp, and rebuilds a geometry node
 * whose props stay aligned index-for-index with its faces. intersectHoles reuses the same
 * subtraction path but also collects the piece cut out by each hole as a cloned obstruction.
 * Surface replacement runs as an undoable task that swaps surfaces and resets UV mapping for the
 * affected faces together while updates are paused.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.PyroDisplayGeom;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.rasterization.FaceProps;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.rasterization.IFragGenerator;
import eltabex.domain.rasterization.ObstFragGenerator;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.geom.IPyroDisplayProps;
import eltabex.geom.TexCoordGenerator;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.LWArray;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.BooleanOp;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.SolidGeom;
import thunderheadeng.geometry.objs.elem.ElementBuilder;
import thunderheadeng.geometry.objs.elem.ElementBuilders;
import thunderheadeng.geometry.objs.elem.ElementPoly;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.DisplayGeomBuilder;
import thunderheadeng.scene3d.geom.FlattenedProps;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Task;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.theUtil;

/**
 * FDS OBSTruction object.
 */
public class Obstruction extends AFDSObject implements IObstruction
{
  static final long serialVersionUID = 1L;

  private static final int DEF_FLAGS = -2147483556;

  //This is an IGeomNode object.  Unfortunately we can't type the variable as such, since old PM files still reference the class IGeom.
  private Object d_geom;

  /**
   * Surfaces assigned to each face/triangle of the obstruction.  If there is only one surface, it is assigned to all faces of the
   * obstruction.  If there are multiple surfaces, each corresponds with a face.  The surfaces may be stored in any order.
   */
  private Object d_surfaces;

  /**
   * Kept only for streams older than version 87; readObject moves it into the geometry's UV
   * elements and then clears it.
   */
  @Deprecated
  private Object d_texMapper;

  /**
   * Origin used to finalize UV elements and generate texture coordinates for display and for faces
   * created by hole subtraction.
   */
  private @SkipDep TexOrigin d_texOrigin;

  /**
   * Compared with theUtil.equal in setBulkDensity, so setting an equal value fires no change
   * event.
   */
  private @SkipDep UnitDouble d_bulkDensity;

  /**
   * Lazy face count; transient, so it is null after deserialization and is recomputed on the next
   * getNumFaces call, and setGeom resets it.
   */
  private transient Integer d_cachedNumFaces = null;

  static {
    // Registers Surface as a referenced type whose updates are passed to this class; the
    // obstruction depends on surfaces, as takeDepSnapshot shows.
    TVEntryPoint.registerReferencedUpdateTypes(Surface.class);
  }

  /**
   * Constructor.  Use the global WORLD texture origin.
   *
   * @param name object instance name
   * @param geom geometry to import
   * @param surfs array of surfaces for each face
   */
  public Obstruction(String name, IGeomNode geom, Surface[] surfs)
  {
    // Geometry is stored as given; setSurfaces asserts that a surface array has length 1 or the
    // face count, but this constructor does not check it.
    super(name);

    d_geom = geom;
    d_surfaces = LWArray.newArray(surfs);
    d_texOrigin = TexOrigin.defaultWorld();
    d_bulkDensity = null;
    // 92 & 0x7d is 92, so filterOptions keeps every bit of this initial option mask.
    setOptions(92, true);
  }

  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    // Fields are read first so that d_texMapper and d_geom hold the stored values before the
    // conversion below rewrites them.
    in.defaultReadObject();

    //Handle UV conversion
    boolean readUV = (EltaBexObjectInputStream.getVersion(in) < 87);

    // For newer streams the geometry already carries its UV elements and nothing is changed.
    if (readUV)
    {
      // The mapper is taken into a local and the field cleared so that it is not kept or written
      // again once converted.
      IElemSource<Point2d> texMapper = (IElemSource<Point2d>)d_texMapper;
      d_texMapper = null;

      // Older files may hold a bare IGeom; it is wrapped in a node with no elements so that the
      // IGeomNode calls below apply.
      if (d_geom instanceof IGeom) {
        //Repackage old geom node as a transform-only node + geometry
        d_geom = GeomNodeUtil.newNode((IGeom)d_geom, Elements.NONE);
      }
      else {
        assert(d_geom instanceof IGeomNode);
      }
      // The mapper's per-primitive source is applied as the "uvset" UV set unless it is the NO_UV
      // marker, in which case no UV set is added.
      if (texMapper != Elements.NO_UV)
        d_geom = ((IGeomNode)d_geom).applyUVElements("uvset", (i,e) -> texMapper.getPrimSource(i));
      // The node is pruned after repackaging, whether or not a UV set was added.
      d_geom = ((IGeomNode)d_geom).prune();
    }
  }

  @Override
  public Object clone()
  {
    Obstruction rval = ((Obstruction) super.clone());
    // super.clone copies the field reference, so the clone's surface holder is rebuilt from the
    // current surfaces instead of sharing it.
    rval.d_surfaces = LWArray.newArray(getSurfaces());
    return rval;
  }
  
  @Override
  public void getCustomFDSTypes(Collection<String> typesOut){
    // Adds the OBST type name to the caller's collection.
    typesOut.add("OBST");
  }

  @Override
  public boolean isControllable() {
    return true;
  }

  @Override
  public UnitDouble getBulkDensity()
  {
    return d_bulkDensity;
  }

  @Override
  public void setBulkDensity(UnitDouble density)
  {
    // A no-op when the density is unchanged, which avoids a change event.
    if (theUtil.equal(density, d_bulkDensity))
      return;

    d_bulkDensity = density;
    changedEvt();
  }

  /** Filter out any unsupported options. */
  private static int filterOptions(int optsIn)
  {
    // Only bits in 0x7d survive, e.g. 32 stays 32, while 2 & 0x7d is 0, so callers that pass such
    // bits read and write no flag.
    return optsIn & 0x7d;
  }

  /**
   * Set option override value.
   *
   * @param opt identifies option
   * @param b new value for flag
   */
  @Override
  public void setOptions(int opt, boolean b)
  { setFlags(filterOptions(opt), b); }

  /**
   * Return option override value.
   */
  @Override
  public boolean getOptions(int opt)
  { return testFlags(filterOptions(opt)); }

  /**
   * Returns the set of flags that have been explicitly set for this object.
   */
  @Override
  public int getSetOptions() { return filterOptions(super.getSetFlags()); }

  @Override
  public TexOrigin getTextureOrigin()
  { return d_texOrigin; }

  @Override
  public void setTextureOrigin(TexOrigin texXform1)
  {
    // Equal origins are skipped to avoid a change event; this relies on d_texOrigin being
    // non-null, which the constructor ensures.
    if (d_texOrigin.equals(texXform1))
      return;

    d_texOrigin = texXform1;
    changedEvt();
  }

  //----------------------------- IObstruction Implementation ------------------------------

  @Override
  public int getNumFaces() {
    // getNumPrims(1) on the node is computed once and reused until setGeom replaces the geometry.
    if (d_cachedNumFaces == null)
      d_cachedNumFaces = getGeom().getNumPrims(1);
    return d_cachedNumFaces;
  }

  @Override
  public IFDSObjProps getFragGenerator() {
    return new FragGen();
  }

  /**
   * Adapter passed to rasterization; it reads this obstruction's surfaces, colors and options at
   * call time, so later edits are visible through it.
   */
  private class FragGen implements IFDSObjProps
  {
    @Override
    public IFragGenerator getFragGenerator(RasterizationOptions options) {
      return new ObstFragGenerator(Obstruction.this, options);
    }

    @Override
    public FaceProps getFace(int i) {
      Surface[] surfs = getSurfaces();
      // A single surface applies to every face; otherwise face i takes surfs[i], so i must be
      // below the surface count.
      Surface s = ((surfs.length > 1) ? surfs[i] : surfs[0]);
      Color[] colors = getColors();
      // Colors follow the same rule: one color for all faces, otherwise one per face.
      Color c = (colors.length == 1) ? colors[0] : colors[i];
      return new FaceProps(s, c);
    }

    @Override
    public boolean thickenEnabled() {
      return getOptions(1);
    }
  }

  @Override
  public List<Pair<IObstruction, IHole>> intersectHoles(Supplier<Collection<? extends IHole>> holesRef) {
    // Without a domain there is no model to provide inner surface props, so no hole pieces are
    // produced.
    if (getDomain() == null) {
      return Collections.emptyList();
    }
    final ArrayList<Pair<IObstruction, IHole>> rval = new ArrayList<>();
    // Called once per hole with the geometry that hole cut out, and once more at the end with the
    // remaining geometry and a null hole.
    BiConsumer<IHole, DisplayGeom> geomConsumer = (hole, dispGeom) -> {
      // A hole that touched the bounds but removed nothing gives an empty display, which produces
      // no piece.
      if (dispGeom.node.getNumPrims(1) == 0)
        return;
      // Each piece is a clone so it keeps this object's name, options, density and texture origin,
      // with only geometry, surfaces and colors replaced.
      Obstruction intersect = (Obstruction)Obstruction.this.clone();
      intersect.setGeom(dispGeom.node);
      // Surfaces and colors are rebuilt from the per-face props of the new geometry, so they line
      // up with its face count.
      Pair<Surface[],Color[]> surfsAndColors = GeomUtil.getSurfsAndColors(dispGeom.node.getNumPrims(1), dispGeom.props);
      intersect.setSurfaces(surfsAndColors.v1);
      intersect.setColors(surfsAndColors.v2);
      rval.add(new Pair<IObstruction, IHole>(intersect,hole));
    };
    // Uses the inner-display props, so faces created by cuts get the INERT surface with no color,
    // as set in getInnerProps.
    DisplayGeom intersectDisplay = constructIsectDisplay(holesRef, geomConsumer, () -> getDisplayProps(true), (src) -> getInnerProps((PyroMod)getDomain(), src, true));
    if (intersectDisplay == null)
      return Collections.emptyList();
    // The remaining obstruction after all subtractions is appended last, paired with a null hole.
    geomConsumer.accept(null, intersectDisplay);
    return rval;
  } //End intersectHoles

  //-------------------------------- Geometry --------------------------------

  @Override
  public DisplayGeom getDisplayGeom(PyroMod mod, IDisplayProps props) {
    DisplayGeom rval;
    IPyroDisplayProps displayProps = (props instanceof IPyroDisplayProps) ? (IPyroDisplayProps)props : null;
    
    // A rasterized display, when FDSUtil provides one, takes precedence over the hole-cut or plain
    // geometry.
    rval = FDSUtil.getRastDisplay(displayProps, this, getTextureOrigin());
    if (rval == null)
    {
      Supplier<Collection<? extends IHole>> geomRef;
      // Without display props every hole passes; a filter that is always false skips the proximity
      // query entirely.
      Predicate<IHole> filter = (displayProps != null) ? displayProps.getHoleFilter() : Filters.alwaysTrue();
      // Holes are looked up lazily through the model's proximity index, so the query runs only if
      // constructIsectDisplay gets past its option check.
      if ((mod == null) || Filters.alwaysFalse(filter))
        geomRef = () -> Collections.emptyList();
      else
        geomRef = () -> theUtil.filter(mod.getGeomProx().getNearObjs(Obstruction.this), IHole.class, filter);

      //Draw obstruction (w/ unresolved intersections, if any)
      IPropsSrc finalProps = getDisplayProps();
      // Hole cutting needs the model for proximity and INERT props; without one the plain geometry
      // is drawn.
      if (mod != null)
        rval = constructIsectDisplay(geomRef, null, () -> finalProps, (src) -> getInnerProps(mod, src, false));
      // Reached when there is no model, option 4 is unset, no hole is near, nothing was cut, or
      // the cut failed.
      if (rval == null)
      {
        IGeomNode node = FDSUtil.finalizeUVElements(getGeom(), d_texOrigin);
        rval = new DisplayGeom(node, finalProps);
      }
    }

    //Embellish with inner boundary props and thickening flag
    IPrimProps innerProps = getInnerProps(mod, rval.props, false);
    // Extra bits passed to PyroDisplayGeom; bit 1 is set when option 32 is on.
    int extras = 0x00;
    if (getOptions(32))  extras |= 1;
    return new PyroDisplayGeom(rval, innerProps, extras);
  }

  protected IPrimProps getInnerProps(PyroMod mod, IPropsSrc src, boolean forInterDisplay) {
    // Uniform props carry one shared prop, which is then also used for the inside faces.
    if (src instanceof UniformProps)
      return (IPrimProps)src.get(0);
    // Per-face props have no single prop to reuse, so inside faces use the model's INERT surface,
    // colored by it except in the intersection display, where the color is null.
    if (mod != null) {
      Surface s = mod.getSurfaceMgr().get(PredefSurf.INERT);
      Color c = forInterDisplay ? null : s.getColor();
      return new IPrimProps.Face(c, s, 0);
    }
    // Without a model there is no surface manager, so a black face with no surface is used.
    return new IPrimProps.Face(Color.BLACK, null, 0);
  }

  private DisplayGeom constructIsectDisplay(Supplier<Collection<? extends IHole>> geomRef, BiConsumer<IHole, DisplayGeom> subtractionConsumer, Supplier<IPropsSrc> displayPropsRef, Function<IPropsSrc, IPrimProps> innerPropFunc) {
    // With option 4 unset no subtraction is attempted and callers fall back to other displays.
    if (!getOptions(4)) {
      return null;
    }
    
    try
    {
      //Collect intersecting objects
      Collection<? extends IHole> nearObjs = geomRef.get();
      // An empty hole list returns null, the same as "nothing modified", so callers draw the plain
      // geometry.
      if (nearObjs.isEmpty())
        return null;

      IPropsSrc displayProps = displayPropsRef.get();
      IPrimProps innerProps = innerPropFunc.apply(displayProps);

      //Explode intersecting objects into hierarchical transform/geom pairs
      List<HoleInfo> holes = new ArrayList<>(nearObjs.size());
      // Each hole is flattened into transform/geometry pairs so that every leaf can be tested and
      // subtracted on its own.
      for (IHole nearObj : nearObjs)
        holes.add(new HoleInfo(nearObj, GeomUtil.flatten(nearObj.getGeom())));

      //Resolve UV elements so that the UV-mapping can be determined
      IElemSource<Point2d> uvsForDisplay = (IElemSource<Point2d>)TexCoordGenerator.newGenerator(getGeom(), d_texOrigin);
      // The geometry's UV elements are finalized for the current origin before subtraction, so
      // faces that survive keep their mapping, while new faces take coordinates from
      // uvsForDisplay.
      IGeomNode geom = FDSUtil.finalizeUVElements(getGeom(), d_texOrigin);
      // Starts at prop index 0 of the root node; the recursion advances this index through the
      // node's own geometry and then its children.
      return subtractHoles(uvsForDisplay, geom, displayProps, 0, holes, innerProps, subtractionConsumer);
    }
    catch (Throwable ex) {
      System.err.printf("Error subtracting holes: obst=%s%n", getName());
      ex.printStackTrace();
      return null;
    }
  } //End constructIsectDisplay
  
  //Convert geometry into NMT model
  private static Model toModel(TransformInfo xform, IGeom geom, Map<IPrimProps,Integer> innerMap, IPropsSrc props, int initElem, IPropertySet geomElems, int initPrim)  {
    // Each distinct inner prop gets the next index in innerMap: the first new prop gets 0, the
    // second 1, and so on; that index becomes the face's group.
    Model rval = new Model();
    Function<IPrimProps, Integer> innerIndexer = p -> innerMap.size();

    //Explode out xformed geoms
    List<IGeom> oldGeoms = GeomUtil.explode(geom.transform(xform, 0), IFace.class);

    //Subset element sources to active elements and apply transform
    int nGeoms = oldGeoms.size();
    // The crease and orient sources for the whole node are cut down to the nGeoms primitives
    // starting at initPrim and moved by the same transform as the geometry.
    IPropertySet xfElems = Elements.newElements();
    xfElems.setIfNotDefault(Elements.CREASE, ((IElemSource)geomElems.get(Elements.CREASE)).subset(initPrim, nGeoms));
    xfElems.setIfNotDefault(Elements.ORIENT, ((IElemSource)geomElems.get(Elements.ORIENT)).subset(initPrim, nGeoms));
    Elements.transformEq(xfElems, xform);

    IElemSource<Boolean> allCrease = (IElemSource)xfElems.get(Elements.CREASE);
    IElemSource<Elements.Orient> allOrient = (IElemSource)xfElems.get(Elements.ORIENT);

    //Subset props and create aliased iterator
    IPropsSrc xfProps = props.subset(initElem, nGeoms);
    // One iterator is shared by both branches below, so each face consumes exactly one prop in
    // face order whether it is kept as a polygon or triangulated.
    Iterator<IPrimProps> propIter = xfProps.iterator();

    // Vertex group arrays are shared and only referenced, and the triangle loop array is reused
    // for every triangle to avoid allocation.
    int[] creaseGroup = { CREASEID }, noCreaseGroup = { NOCREASEID };
    ArrayList<int[]> groups = new ArrayList<>();
    Point3d[][] loop = new Point3d[1][3];
    // processPolys passes runs of polygons with their starting element index and a flag telling
    // whether the run is creased.
    Elements.processPolys(oldGeoms, (polys, elemIx, creased) -> {
      int nPolys = polys.size();
      // Creased runs are added as whole polygons; crease flags are generated per vertex for all
      // polygons in the run at once.
      if (creased) {
        //Convert polys and display props to nmt faces
        Iterator<Boolean> creaseIter = allCrease.subset(elemIx, nPolys).generate(Boolean.class, polys, allOrient.subset(elemIx, nPolys), xfProps.subset(elemIx, nPolys)).iterator();
        Iterator<IFace> faceIter = polys.iterator();
        while (faceIter.hasNext()) {
          IPrimProps innerProps = propIter.next();
          // Props already seen reuse their index, so equal props across faces and across
          // obstruction and hole models share one group.
          int nextInnerIx = innerMap.computeIfAbsent(innerProps, innerIndexer);
          IPolygon poly = (IPolygon)faceIter.next();
          Point3d[][] verts = PolyUtil.getLoops(poly, false);
          int nVerts = PolyUtil.getNumVerts(poly);
          groups.clear();
          for (int i=0;i<nVerts;++i) {
            //Creaseness is relevant at the vertex level
            groups.add(creaseIter.next() ? creaseGroup : noCreaseGroup);
          }
          rval.addPolygonFace(poly.getPlane(true), verts, new int[]{ nextInnerIx }, groups);
        }
      }
      else {
        //Triangulate each face and add the triangles
        int primIx = elemIx;
        // Here each face is triangulated and each triangle becomes its own face, with crease flags
        // generated per primitive for that face's triangles.
        Iterator<IFace> faceIter = polys.iterator();
        while (faceIter.hasNext()) {
          IPrimProps innerProps = propIter.next();
          int nextInnerIx = innerMap.computeIfAbsent(innerProps, innerIndexer);
          IFace face = faceIter.next();
          // 0.1 is the tolerance passed to triangulate.
          Mesh tris = face.triangulate(0.1);
          Iterator<Boolean> creaseIter = allCrease.getPrimSource(primIx).generate(Boolean.class, face, (Elements.Orient)allOrient.getPrimElement(primIx), tris, innerProps).iterator();
          // indices holds three entries per triangle, so i steps by 3; a mesh with 12 indices
          // yields 4 faces.
          for (int i=0;i<tris.indices.length;i+=3) {
            groups.clear();
            for (int j=0;j<3;++j) {
              loop[0][j] = tris.vertices[tris.indices[i+j]];
              groups.add(creaseIter.next() ? creaseGroup : noCreaseGroup);
            }
            // The plane is rebuilt from each triangle's three vertices, since a triangle's
            // vertices fix its plane.
            rval.addPolygonFace(new Plane3d(true, loop[0]), loop, new int[]{ nextInnerIx }, groups);
          }
          // primIx tracks the element index of the current face so that crease and orient are read
          // for the right primitive.
          ++primIx;
        }
      }
    });
    return rval;
  } //End toModel

  /**
   * Subtracts holes from the node and its children.  Returns null if nothing was modified.
   */
  private static DisplayGeom subtractHoles(IElemSource<Point2d> obstUVs, IGeomNode node, IPropsSrc props, int initElem, List<HoleInfo> holes, IPrimProps innerProps, BiConsumer<IHole, DisplayGeom> subtractionConsumer) {
    // Recurses over the node tree; the node's local transform is baked into its geometry and into
    // its children, so the returned node uses the identity transform.
    TransformInfo rootXform;
    List<IGeomNode> children;

    // nProps walks the flat prop list: first across this node's local geometries, then across each
    // child's subtree, in that order.
    int nProps = initElem;
    // Collects per-geometry results; each local geometry must get exactly one add or skip call, in
    // order, from the geometry-level subtractHoles.
    DisplayBuilder geoBldr = new DisplayBuilder(node, props, initElem);
    rootXform = node.getLocalTransform().getInfo();
    int initPrimIx = 0;
    // Example: local geometries with 3 and 2 faces and initElem 0 give calls at prop offsets 0 and
    // 3, leaving nProps at 5 and rootPropCt at 5.
    for (IGeom oldGe : geoBldr.oldGeoms) {
      subtractHoles(rootXform, oldGe, props, nProps, geoBldr.oldElems, initPrimIx, holes, innerProps, obstUVs, geoBldr, subtractionConsumer);
      int nChildPrims = oldGe.getNumPrims(1);
      nProps += nChildPrims;
      initPrimIx += nChildPrims;
    }
    int rootPropCt = nProps-initElem;

    //Update children, individually modified objects will have only some props modified
    children = new ArrayList<>(node.getChildren().size());
    // Children inherit this node's transform here, because the node being rebuilt has an identity
    // transform.
    for (IGeomNode child : node.getChildren())
      children.add(child.quickTransform(rootXform));
    // Stays null while no child changed, so the common case allocates nothing.
    List<ModifiedChild> moddedChildren = null;
    for (int j=0;j<children.size();++j) {
      //Collect modified children with props
      IGeomNode oldChild = children.get(j);
      DisplayGeom moddedChild = subtractHoles(obstUVs, oldChild, props, nProps, holes, innerProps, subtractionConsumer);
      // The child's full prop span is skipped whether or not it was modified, so later children
      // keep their offsets; children of 4 and 6 faces after a root span of 5 start at 5 and 9,
      // ending at 15.
      int nChildProps = oldChild.getNumPrims(7);
      if (moddedChild != null) {
        if (moddedChildren == null)
          moddedChildren = new ArrayList<>();
        // Records where the child sat and which span of the old props its new props replace.
        moddedChildren.add(new ModifiedChild(moddedChild.node, moddedChild.props, j, nProps, nChildProps));
      }
      nProps += nChildProps;
    }

    // Null signals "unchanged" to the caller, which then keeps the original node and props.
    if (!geoBldr.isModified() && moddedChildren == null)
      return null;

    IGeom rootGeom;
    IPropertySet rootElems;
    PropsBuilder propBldr = new PropsBuilder();
    // Rebuilds root props and elements from the per-geometry lists so that their order matches the
    // grouped geometry, including geometries that were only copied unchanged.
    if (geoBldr.isModified()) {
      ElementsBuilder elemBldr = new ElementsBuilder();
      for (int i=0;i<geoBldr.geoms.size();++i) {
        int nFaces = geoBldr.geoms.get(i).getNumPrims(7);
        propBldr.add(geoBldr.props.get(i), nFaces);
        for (Map.Entry<Elements.ElemProp<?>,IElemSource<?>> entry : geoBldr.elems.get(i).entrySet())
          elemBldr.add((Elements.ElemProp)entry.getKey(), entry.getValue(), nFaces);
        for (Map.Entry<String,IElemSource<Point2d>> entry : geoBldr.uvElems.get(i).entrySet())
          elemBldr.addUV(entry.getKey(), entry.getValue(), nFaces);
        // Advances the builder by this geometry's face count so the next geometry's elements begin
        // after it.
        elemBldr.next(nFaces);
      }
      // The plain GeomUtil.group from the geometry library, not eltabex.domain.GeomUtil, groups
      // the new geometries into one root geometry.
      rootGeom = thunderheadeng.geometry.objs.GeomUtil.group(geoBldr.geoms);
      rootElems = elemBldr.finish();
    } else {
      // Unchanged root geometry and elements are still transformed because the rebuilt node uses
      // the identity transform.
      rootGeom = node.getLocalGeom().transform(rootXform, 0);
      rootElems = Elements.transform(node.getLocalElements(), rootXform);
      propBldr.add(props.subset(initElem, rootPropCt), rootPropCt);
    }

    // Props are rebuilt in child order: untouched spans are copied, and each modified child's old
    // span is replaced with its new props.
    if (moddedChildren != null) {
      //Reconstruct new prop list and modified transforms and geometry
      List<IGeomNode> oldChildren = children;
      children = new ArrayList<>(oldChildren.size());
      int lastChildIx = 0;
      // propIx starts just after the root span and tracks how far the old props have been copied.
      int propIx = initElem+rootPropCt;
      for (ModifiedChild info : moddedChildren) {
        while (lastChildIx < info.childIx)
          children.add(oldChildren.get(lastChildIx++));
        // Copies the old props of unmodified children between the last modified child and this
        // one; with the example, a modified second child at 9 after a root span ending at 5 copies
        // 4 props.
        int nGapProps = info.propBegin-propIx;
        propBldr.add(props.subset(propIx, nGapProps), nGapProps);
        children.add(info.node);
        propBldr.add(info.props, info.node.getNumPrims(7));
        lastChildIx = info.childIx+1;
        // Skips the modified child's old span, e.g. 9 + 6 moves propIx to 15.
        propIx = info.propBegin+info.nSkippedProps;
      }
      // Children after the last modified one are kept as they are.
      while (lastChildIx < oldChildren.size())
        children.add(oldChildren.get(lastChildIx++));

      // Copies the props of any unmodified children that follow; this is 0 when the last child was
      // modified.
      propBldr.add(props.subset(propIx, nProps-propIx), nProps-propIx);
    }
    else {
      // Only the root changed, so all child props are copied unchanged after the root props.
      int nChildProps = nProps-rootPropCt-initElem;
      propBldr.add(props.subset(initElem+rootPropCt, nChildProps), nChildProps);
    }

    // Identity transform, because both root geometry and children already carry this node's
    // transform.
    IGeomNode rval = GeomNodeUtil.newNode(TransformUtil.IDENTITY, rootGeom, rootElems, children);
    return new DisplayGeom(rval, propBldr.finalizeProps());
  }
  
  /**
   * Lazily built per-geometry copy of a node's local geometries, elements, UV sets and props, with
   * the node's transform applied, where individual entries can be replaced by subtraction results.
   */
  private static class DisplayBuilder {
      public final ITransform oldXform;
      public final List<IGeom> oldGeoms;
      public final IPropertySet oldElems;
      public final IPropsSrc oldProps;
      private int geoIx = 0;
      public List<IGeom> geoms = null;
      public List<Map<Elements.ElemProp<?>,IElemSource<?>>> elems = null;
      public List<Map<String,IElemSource<Point2d>>> uvElems = null;
      public List<IPropsSrc> props = null;
      
      /**
       * Stores the untransformed originals and this node's span of props starting at initElem; no
       * copy is made until the first add.
       */
      public DisplayBuilder(IGeomNode node, IPropsSrc props, int initElem) {
        oldXform = node.getLocalTransform();
        oldGeoms = thunderheadeng.geometry.objs.GeomUtil.flatten(node.getLocalGeom());
        oldElems = node.getLocalElements();
        // The props span covers every face of the local geometry, which the copy in add splits per
        // geometry.
        oldProps = props.subset(initElem, node.getLocalGeom().getNumPrims(7));
      }
      
      /**
       * Replaces the entry at the current position and advances; add and skip share the position,
       * so they must be called once per original geometry in order.
       */
      public void add(IGeom geom, IPropertySet elems, IPropsSrc props) {
        // The first add copies every original geometry, transformed, with its own slices of
        // elements, UVs and props, so entries that are later skipped still end up in the rebuilt
        // output.
        if (this.geoms == null) {
          this.geoms = new ArrayList<>(this.oldGeoms.size());
          assert(this.elems == null && this.props == null && this.uvElems == null);
          this.elems = new ArrayList<>(this.oldGeoms.size());
          this.uvElems = new ArrayList<>(this.oldGeoms.size());
          this.props = new ArrayList<>(this.oldGeoms.size());
          
          // initElemIx walks the face spans; geometries of 3 and 2 faces take slices [0,3) and
          // [3,5).
          int initElemIx = 0;
          TransformInfo xformInfo = this.oldXform.getInfo();
          IPropertySet xElems = Elements.transform(this.oldElems, xformInfo);
          for (int i=0;i<this.oldGeoms.size();++i) {
            IGeom xGeom = this.oldGeoms.get(i).transform(xformInfo, 0);
            this.geoms.add(xGeom);
            int nFaces = xGeom.getNumPrims(7);
            this.props.add(this.oldProps.subset(initElemIx, nFaces));
            this.elems.add(toMap(xElems, initElemIx, nFaces));
            this.uvElems.add(toUVMap(xElems, initElemIx, nFaces));
            initElemIx += nFaces;
          }
        }
        // Replacement elements are taken from index 0 because they belong to the new geometry
        // alone.
        this.geoms.set(geoIx, geom);
        this.props.set(geoIx, props);
        int nFaces = geom.getNumPrims(7);
        this.elems.set(geoIx, toMap(elems, 0, nFaces));
        this.uvElems.set(geoIx, toUVMap(elems, 0, nFaces));
        ++geoIx;
      }
      
      /**
       * Slices each fixed element property to the face range of one geometry.
       */
      private static Map<Elements.ElemProp<?>, IElemSource<?>> toMap(IPropertySet src, int initIx, int nFaces) {
        Map<Elements.ElemProp<?>, IElemSource<?>> rval = new HashMap<>();
        for (Elements.ElemProp<?> prop : Elements.FIXED)
          rval.put(prop, ((IElemSource)src.get(prop)).subset(initIx, nFaces));
        return rval;
      }
      
      /**
       * Slices every UV set to the same range, keeping the set names.
       */
      private static Map<String,IElemSource<Point2d>> toUVMap(IPropertySet src, int initIx, int nFaces) {
        Map<String,IElemSource<Point2d>> rval = new HashMap<>();
        for (Map.Entry<String,IElemSource<Point2d>> entry : ((Map<String,IElemSource<Point2d>>)src.get(Elements.UV)).entrySet())
          rval.put(entry.getKey(), entry.getValue().subset(initIx, nFaces));
        return rval;
      }
      
      /**
       * Leaves the entry unchanged; if add is later called, the copy made then holds the
       * transformed original at this position.
       */
      public void skip() {
        ++geoIx;
      }
      
      /**
       * True once any geometry has been replaced, which also means all the lists have been built.
       */
      public boolean isModified() {
        return (geoms != null);
      }
  } //End DisplayBuilder

  /**
   * Subtract holes from geometry.
   */
  private static void subtractHoles(TransformInfo rootXform, IGeom geom, IPropsSrc props, int initElem, IPropertySet geomElems, int initPrim, List<HoleInfo> holes, IPrimProps innerProps, IElemSource<Point2d> obstUVs, DisplayBuilder delta, BiConsumer<IHole, DisplayGeom> subtractionConsumer)
  {
    //Indices of inner props shared by the obstruction and hole models
    Map<IPrimProps,Integer> innerMap = new LinkedHashMap<>();

    //Collect elements from object under-test
    boolean isSolid = !geom.isShell();
    // Set only when a boolean operation returns a new non-null model; otherwise the geometry is
    // skipped in the builder.
    boolean moddedObst = false;
    Model obstModel = null;
    
    //Bounds of the transformed obstruction geometry
    AABox obstBounds = rootXform.getBounds(geom, new AABox());

    // Holes are applied one after another to the running model, so each later hole cuts the
    // already-cut result.
    for (HoleInfo hole : holes) {
      // The intersection builder exists only when a consumer wants the pieces cut out, as in
      // intersectHoles.
      DisplayGeomBuilder holeGeoBuilder = (subtractionConsumer != null) ? new DisplayGeomBuilder() : null;
      for (Pair<TransformInfo, IGeom> g : hole.geom) {
        AABox gBounds = g.v1.getBounds(g.v2, new AABox());
        // Bounds that do not touch skip the costly model conversion and boolean operation.
        if (obstBounds.test(gBounds) == Containment.OUTSIDE)
          continue;

        // The obstruction model is built only when a hole part first overlaps, so obstructions
        // with no overlapping hole are never converted.
        if (obstModel == null) {
          obstModel = toModel(rootXform, geom, innerMap, props, initElem, geomElems, initPrim);
        }
        
        // Fewer than 4 faces cannot close a volume, so such a model is treated as a shell from
        // then on; the flag can only go from true to false.
        isSolid &= obstModel.getFaces().size() >= 4;

        // The hole takes the inner props for all its faces, and because innerMap is shared, those
        // props get an index in the same table as the obstruction's.
        Model holeModel = toModel(g.v1, g.v2, innerMap, new UniformProps(innerProps), 0, Elements.NONE, 0);
        // The hole is treated as solid only if its geometry is not a shell and its model has at
        // least 4 faces.
        boolean holeSolid = !g.v2.isShell() && (holeModel.getFaces().size() >= 4);
        
        Model newModel;
        if (holeGeoBuilder == null) {
          newModel = BooleanOp.subtract(obstModel, isSolid, holeModel, holeSolid);
        }
        else {
          //Subtract and intersect
          Pair<Model,Model> isectResults = BooleanOp.subtractAndIntersect(obstModel, isSolid, holeModel, holeSolid);
          // The first result is the obstruction with the hole removed; the second, which can be
          // null, is the part inside the hole.
          newModel = isectResults.v1;
          // The cut-out part gets an empty element set, so no UV sets are attached to it by
          // addDisplay.
          if (isectResults.v2 != null) {
            addDisplay(isectResults.v2, holeSolid, new PropertySet(), obstUVs, innerMap,
              (ge,e,p) -> holeGeoBuilder.add(ge, p, e));
          }
        }
        
        // An identical or null result leaves the current model in place, so a failed or empty
        // subtraction does not erase the obstruction.
        if ((newModel != obstModel) && (newModel != null)) {
          moddedObst = true;
          obstModel = newModel;
          obstBounds = obstModel.getBoundingBox();
        }
      }
      
      // The consumer is called for every hole, even one that cut nothing, in which case it
      // receives an empty display.
      if (holeGeoBuilder != null)
        subtractionConsumer.accept(hole.hole, holeGeoBuilder.finish().toDisplay());
    }

    // Exactly one of add or skip happens for this geometry, keeping DisplayBuilder aligned with
    // the node's geometry list.
    if (moddedObst) {
      assert(obstModel != null);
      addDisplay(obstModel, isSolid, geomElems, obstUVs, innerMap, (g,e,p) -> delta.add(g, e, p));
    }
    else
      delta.skip();
  } //End subtractHoles

  /**
   * Convert NMT model to final display data.
   */
  private static void addDisplay(Model m, boolean isSolid, IPropertySet geomElems, IElemSource<Point2d> obstUVs, Map<IPrimProps,Integer> innerMap, TriConsumer<IGeom,IPropertySet,IPropsSrc> geoConsumer) {
    //Clear the cull flag from the props
    IPrimProps[] flatProps = new IPrimProps[innerMap.size()];
    // innerMap values run from 0 to size-1, so every slot of flatProps is filled.
    for (Map.Entry<IPrimProps,Integer> entry : innerMap.entrySet()) {
      IPrimProps propSet = entry.getKey();
      // Bit 2 is removed so that faces opened up by cuts are not treated with the culling setting
      // of the source geometry.
      if (propSet.testOptions(2))
        propSet = propSet.setOptions(propSet.getOptions() & ~2);
      flatProps[entry.getValue()] = propSet;
    }

    //Convert nmt faces to geom+props
    IPrimProps[] addedProps = new IPrimProps[m.getFaces().size()];
    // Faces, props and crease sources are appended in the model's face order, so prop i belongs to
    // face i.
    List<IPolygon> addedFaces = new ArrayList<>(addedProps.length);
    int nFaces = 0;
    ElementBuilder creaseElems = ElementBuilders.crease();
    final List<Boolean> creaseFlags = new ArrayList<>();
    for (Face face : m.getFaces()) {
      creaseFlags.clear();
      // A vertex counts as creased if it carries the crease group or lacks the no-crease group, so
      // vertices with neither group are creased.
      IPolygon poly = GeomUtil.toPoly(face, g -> creaseFlags.add(NmtUtil.findGroup(g, CREASEID) || !NmtUtil.findGroup(g, NOCREASEID)));
      // The face's first group is the inner-prop index assigned in toModel, which maps it back to
      // its prop.
      IPrimProps props = flatProps[face.groups[0]];
      addedProps[nFaces++] = props;
      addedFaces.add(poly);
      // One crease source per face, with one flag per vertex in the order toPoly reports them.
      creaseElems.add((IElemSource)new ElementPoly(theUtil.toArray(creaseFlags, Boolean.class)), 1);
    }

    //Create final display geometry and props
    IGeom finalGeom = thunderheadeng.geometry.objs.GeomUtil.group(addedFaces);
    // Wrapping in SolidGeom keeps the solid status that was decided during subtraction.
    if (isSolid)
      finalGeom = new SolidGeom(finalGeom);

    // Every UV set name in the source elements is kept, but all of them point to the generated
    // obstruction UVs.
    Map<String,IElemSource<Point2d>> uvSets = new ListMap<>();
    for (String setId : ((Map<String,IElemSource<Point2d>>)geomElems.get(Elements.UV)).keySet())
      uvSets.put(setId, obstUVs);
    
    // Only UV and crease elements are set here; the rest are left to finalizeElements.
    IPropertySet faceElems = Elements.newElements();
    faceElems.setIfNotDefault(Elements.UV, uvSets);
    faceElems.setIfNotDefault(Elements.CREASE, creaseElems.finish());
    // The consumer receives geometry, elements and per-face props in matching order; in
    // subtractHoles it feeds DisplayBuilder or the intersection builder.
    geoConsumer.accept(finalGeom, Elements.finalizeElements(faceElems), new FlattenedProps(addedProps));
  }

  @Override
  public IGeomNode getGeom()
  { return (IGeomNode)d_geom; }

  /** Set geometry to provided value. */
  @Override
  public void setGeom(IGeomNode geomNode)
  {
    // The same node, compared by reference, is ignored, so no event fires and the face count is
    // kept.
    if (d_geom == geomNode)
      return;

    // Checked only when assertions are enabled.
    assert(geomNode.getNumPrims(6)==0) : "Geometry assigned to an obstruction should contain only faces.";

    d_geom = geomNode;
    // The face count may change with the new geometry, so the cache is cleared.
    d_cachedNumFaces = null;

    changedEvt();
  }

  //------------------------------ Surfaces -------------------------------

  /**
   * Set surfaces assigned to import.  This may be a single surface if all faces
   * should be assigned, or an array equal to the number of faces.
   */
  @Override
  public void setSurfaces(Surface[] surfs)
  {
    // The check uses the current geometry, so when both change together the geometry must be set
    // first to match the new count.
    assert(surfs.length == 1 || surfs.length == getGeom().getNumPrims(1));

    // Stored in a compact holder; getSurfaces converts it back to an array.
    d_surfaces = LWArray.newArray(surfs);
    changedEvt();
  }

  @Override
  public Surface[] getSurfaces()
  { return LWArray.toArray(d_surfaces, Surface.class); }

  /**
   * Props for normal display, built with FDSUtil obstruction face props.
   */
  public IPropsSrc getDisplayProps() {
    return getDisplayProps(false);
  }
  
  private IPropsSrc getDisplayProps(boolean forInterDisplay) {
    //Build prop source
    Surface[] surfs = getSurfaces();
    Color[] colors = getColors();
    // Cull geometry marks every face prop with bit 2, which addDisplay removes again for faces
    // created by cuts.
    int innerFlags = GeomUtil.isCullGeom(getGeom()) ? 2 : 0;
    IPrimProps[] propArr;
    BiFunction<Color,Surface,IPrimProps> propFunc;
    // The intersection display uses plain face props; normal display uses FDSUtil's obstruction
    // props.
    if (forInterDisplay)
      propFunc = (c,s) -> new IPrimProps.Face(c, s, innerFlags);
    else
      propFunc = (c,s) -> FDSUtil.newObstFaceProps(c, s, innerFlags);
    // One surface and one color yield a single shared prop rather than a per-face array.
    if ((surfs.length == 1) && (colors.length == 1))
      return new UniformProps(propFunc.apply(colors[0], surfs[0]));
    else {
      // Length is the larger count, since a single surface or color is spread over all faces; 1
      // surface and 6 colors give 6 props with the same surface.
      propArr = new IPrimProps[Math.max(surfs.length, colors.length)];
      for (int i=0;i<propArr.length;++i) {
        // When surfaces and colors both have more than one entry, their counts must match or
        // indexing will run past the shorter array.
        Surface s = (surfs.length == 1) ? surfs[0] : surfs[i];
        propArr[i] = propFunc.apply((colors.length == 1) ? colors[0] : colors[i], s);
      }
      return new FlattenedProps(propArr);
    }
  } //End getDisplayProps
  
  //-------------------------------------------------------------------------

  private static final int CREASEID = Integer.MAX_VALUE-2;
  /**
   * Together with CREASEID, these are vertex group ids written by toModel and read back in
   * addDisplay to recover crease flags after boolean operations.
   */
  private static final int NOCREASEID = Integer.MAX_VALUE-3;

  /**
   * Shared filter used both when offering surfaces and when narrowing surface replacement
   * candidates.
   */
  private static final Predicate<Surface> s_surfFilter = new Predicate<Surface>()
  {
    @Override
    public boolean test(Surface s)
    {
      //Don't allow OPEN, MIRROR, HVAC or PERIODIC surfaces
       return (!s.isPredefined(PredefSurf.OPEN) && !s.isPredefined(PredefSurf.MIRROR) &&
               !s.isPredefined(PredefSurf.HVAC) &&
                   !s.isPredefined(PredefSurf.PERIODIC));
    }
  };

  @Override
  public Predicate<Surface> getSurfFilter()
  { return s_surfFilter; }

  /**
   * Static access to the same filter, for callers that have no instance.
   */
  public static Predicate<Surface> getSurfaceFilter()
  { return s_surfFilter; }

  //--------------------- IDependent implementation ----------------------

  @Override
  public void takeDepSnapshot(DepList depList)
  {
    // Records the surfaces as required links in addition to the base class links.
    super.takeDepSnapshot(depList);
    depList.add(DLink.REQUIRED, getSurfaces());
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T obj, Set<T> targets)
  {
    // Candidate replacements for a surface are narrowed with the surface filter; other kinds of
    // object use the base rules.
    if (obj instanceof Surface)
      Util.keepIfNullOr(targets, t -> ((t instanceof Surface) && s_surfFilter.test((Surface)t)) );
    else
      super.removeInvalidReplacements(obj, targets);
  } //End removeInvalidReplacements

  @Override
  public Task taskUpdateDep(IPyroObject obj, Collection<Object> evts)
  {
    // Appearance, color or general events from objects other than surfaces go to the base
    // handling.
    if (!(obj instanceof Surface) && Util.containsAny(evts, new Object[]{Surface.EVT_APPEARANCE, Surface.EVT_COLOR, EventChannel.EVT_GENERAL}))
      return super.taskUpdateDep(obj, evts);
    // Any surface change, and any other event, is treated as a geometry change.
    return GeomUtil.taskChanged(this);
  } //End taskUpdateDep

  @Override
  public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement)
  {
    //Replacing a surface also resets the UV mapping of the affected faces
    if (old instanceof Surface)
    {
      // Undoable so that both the surface swap and the UV reset can be reverted together.
      return new AUndoableTask() {

        // Geometry before the replacement, restored by undo.
        private IGeomNode d_oldNode = null;

        // Face indices whose surface was the replaced one, captured in run and reused by undo.
        private int[] d_ixes = null;

        @Override
        public void undo()
        {
          // Puts the old surface back at the captured indices and restores the old geometry; the
          // fields are cleared only afterwards because setData reads d_ixes.
          setData((Surface)old, d_oldNode);
          d_ixes = null;
          d_oldNode = null;
        } //End undo

        @Override
        public void run()
        {
          // Matches by reference, so only slots that hold this exact surface are changed.
          ArrayList<Integer> ixList = new ArrayList<Integer>();
          final BitSet ixes = new BitSet();
          Surface[] surfs = Obstruction.this.getSurfaces();
          for (int i=0;i<surfs.length;++i)
          {
            if (surfs[i] == old)
            {
              ixList.add(i);
              ixes.set(i);
            }
          }
          d_ixes = theUtil.toIntArray(ixList);
          // The current geometry is captured before the UV reset so undo can restore the original
          // mapping.
          d_oldNode = Obstruction.this.getGeom();

          //Reset UV elements of the affected faces to the default mapper
          IGeomNode nodeRef = d_oldNode;
          // With per-face surfaces, only the faces whose index is set get the default mapper; with
          // one surface, every face gets the default UV sets.
          if (surfs.length > 1)
            nodeRef = d_oldNode.applyUVElements((e,i1,src) -> (ixes.get(i1) ? FDSUtil.getDefaultTexMapper() : src));
          else
            nodeRef = d_oldNode.applyUniformProp(Elements.UV, FDSUtil.getDefaultTexMapperSets());

          // The replacement surface and the UV-reset geometry are applied together.
          setData((Surface)replacement, nodeRef);
        } //End run

        private void setData(Surface s, IGeomNode node)
        {
          //Regen all affected targets, notice that we don't fire any events yet!
          Surface[] surfs = (Surface[])Obstruction.this.getSurfaces().clone();
          // A single shared surface yields index 0, so the whole obstruction changes surface.
          for (int i=0;i<d_ixes.length;++i)
            surfs[d_ixes[i]] = s;

          //Regen display geom
          Obstruction.this.pauseUpdates();
          // Surfaces are set before geometry while updates are paused, so listeners see one
          // combined change when updates resume.
          Obstruction.this.setSurfaces(surfs);
          Obstruction.this.setGeom(node);
          Obstruction.this.resumeUpdates();
        }
    };
    }

    return super.taskReplaceDep(old, replacement);
  } //End taskReplaceDep

  /**
   * Records a rebuilt child: its new node and props, its position among the children, and the span
   * of old props it replaces.
   */
  private static class ModifiedChild {
    public final IGeomNode node;
    public final IPropsSrc props;
    public final int childIx;
    public final int propBegin;
    public final int nSkippedProps;
    
    /**
     * nSkippedProps is the child's old prop count, so propBegin plus nSkippedProps is where the
     * next untouched props start.
     */
    public ModifiedChild(IGeomNode modifiedNode, IPropsSrc modifiedProps, int initialNodeIx, int initialPropIx, int nSkippedProps) {
      this.node = modifiedNode;
      this.props = modifiedProps;
      this.childIx = initialNodeIx;
      this.propBegin = initialPropIx;
      this.nSkippedProps = nSkippedProps;
    }
  }
  
  /**
   * Pairs a hole with its flattened transform/geometry parts, so the hole can be reported to the
   * consumer after all its parts are subtracted.
   */
  private static class HoleInfo {
    public IHole hole;
    public final List<Pair<TransformInfo, IGeom>> geom;
    
    public HoleInfo(IHole hole, List<Pair<TransformInfo, IGeom>> geom) {
      this.hole = hole;
      this.geom = geom;
    }
  } //End HoleInfo
}
