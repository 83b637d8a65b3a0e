/*
 * Loads a model from a native model file or an FDS input file into one PyroMod and exposes its
 * contents to the loader interface through wrapper objects. Each read method first stores the load
 * options, which include, getGeomObjs and the display properties' hole filter read later, so those
 * calls depend on a read having run. A native file is opened with the current reader when that
 * reader accepts its version. Otherwise it is reread from the start with one of two legacy
 * readers, chosen by version, and converted. Wrappers for surfaces, geometry, nodes, properties
 * and points are created on first request and cached, so repeated requests for one source object
 * return the same wrapper.
 */
package eltabex.io.extloader;

import static java.lang.String.format;
import static eltabex.Intl.intl;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import pyroloader.IPyroDataStore;
import pyroloader.IPyroGeom;
import pyroloader.IPyroGeomNode;
import pyroloader.IPyroGeomSrc;
import pyroloader.IPyroPrimProps;
import pyroloader.IPyroSurface;
import pyroloader.PyroLoadOptions;
import pyroloader.PyroPoint3d;
import pyroloader.PyroTexture;
import pyroloader.PyroTexture.Mode;
import pyroloader.PyroTexture.Wrap;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.geom.IPyroDisplayProps;
import eltabex.io.ImportFDSFile;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.mv.displays.ClippingManager;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.image.IImage;
import thunderheadeng.io.IOUtil;
import thunderheadeng.io.streamsrc.IStreamSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class DataStore implements IPyroDataStore{
  
  /**
   * A 4x4 identity matrix as 16 values; being symmetric, it reads the same in row or column order.
   */
  public static final double IDENTITY_XFORM[] = new double[]{
    1,0,0,0,
    0,1,0,0,
    0,0,1,0,
    0,0,0,1,
  };

  ////////////////////////////////////////////////////////////////////////
  
  private final PyroMod d_model = new PyroMod(true);

  /**
   * The wrapper caches compare keys by identity, so two distinct source objects get separate
   * wrappers even when they are equal.
   */
  private final Map<IGeomNode,IPyroGeom> d_nodeToGeomMap = 
    new IdentityHashMap<IGeomNode,IPyroGeom>();
  private final Map<IGeom,IPyroGeom> d_geomMap = 
    new IdentityHashMap<IGeom,IPyroGeom>();
  private final Map<IGeomNode,IPyroGeomNode> d_nodeMap = 
    new IdentityHashMap<IGeomNode,IPyroGeomNode>();
  private final Map<Surface,IPyroSurface> d_surfMap = 
    new IdentityHashMap<Surface,IPyroSurface>();
  /**
   * Unlike the other caches, this one is keyed by value: Point3d equality compares coordinates, so
   * points at the same position share one PyroPoint3d. A key point changed after use can no longer
   * be found.
   */
  private final Map<Point3d,PyroPoint3d> d_pMap = 
    new HashMap<Point3d,PyroPoint3d>();
  private final Map<IPrimProps,IPyroPrimProps> d_propsMap = 
    new IdentityHashMap<IPrimProps,IPyroPrimProps>();
  /**
   * Reverse of d_propsMap, filled in the same step, so getNativeProps finds only wrappers made by
   * getProps.
   */
  private final Map<IPyroPrimProps,IPrimProps> d_revPropsMap = 
    new IdentityHashMap<IPyroPrimProps,IPrimProps>();
  /**
   * Image bytes per image; an image whose data could not be read has no entry.
   */
  private final Map<IImage,byte[]> d_imgDataMap = 
    new IdentityHashMap<IImage,byte[]>();

  /**
   * Null until a read method runs.
   */
  private PyroLoadOptions d_loadOptions; 

  ////////////////////////////////////////////////////////////////////////
  
  public String getEltaBexRevision() {
    return "2018.1.0329";
  }

  /**
   * Builds the application object from the load options, so both read paths call it only after
   * storing them.
   */
  private void initApp() {
    new EltaBex(
        d_loadOptions.getAppName(),
        d_loadOptions.getInstallDir(),
        d_loadOptions.getActiveFrame());
  }
  
  public void readEltaBex(String file, PyroLoadOptions opts) throws Exception {
    readEltaBex(null,file,opts);
  }

  private static void printWarnings(WarningReport<Warning> warnings) {
    if (!warnings.isEmpty()) {
      System.out.println("Import warnings:");
      String warningStr = warnings.prepareReport();
      // Reports of 262,144 characters or more are replaced by a short notice.
      if (warningStr.length() < 1024 * 256) {
        System.out.println(warningStr);
      } else {
        System.out.println("Warning report too long to print.");
      }
    }    
  }

  /**
   * The component is not used here. Opening the file once with the current reader decides the
   * path: newer revisions are rejected, readable versions load directly, and otherwise only the
   * version number is kept.
   */
  public void readEltaBex(Component comp, String file, PyroLoadOptions opts) throws Exception {
    d_model.updateGeomSearchesEnabled(opts.cutHoles());
    d_loadOptions = opts;
    initApp();

    int maxVersion = Integer.MAX_VALUE;
    int version;
    // Try-with-resources closes this stream before a legacy reader reopens the file from its
    // start.
    try (EltaBexObjectInputStream in = new EltaBexObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
      if (in.isNewer()) {
        throw new IOException(format(intl("This file was created with %s, which is newer\nthan this importer supports."),"EltaBex " + in.getRevision()));
      }
      if (in.canOpenVersion()) {
        d_model.openModel(in,true);
        
        printWarnings(in.getWarnings());
        return;
      }
      
      version = in.getVersion() ;
    }
      
    // assert: version < maxVersion
    String recordKey  = "Record";
    String warningKey = "Action";
    // Localized column headers of the conversion warning report.
    String[] colKeys = new String[]{
      intl(recordKey),
      intl(warningKey)
    };
    
    final WarningReport<Warning> warnings = new WarningReport<Warning>(
        Warning.class,
        Warning.getWarningInfoTypes(),
        colKeys, 0);
    
    // Versions 20 and later are read with the 2012.1 reader
    if (version >= 20) {
      // The 2012.1 reader builds its own legacy model, which fromLegacy converts into d_model
      // while adding to the warning report.
      try (eltabex.legacy_2012_1.io.EltaBexObjectInputStream in2012_1 =
          new eltabex.legacy_2012_1.io.EltaBexObjectInputStream(
            new BufferedInputStream(new FileInputStream(file)),Collections.EMPTY_SET)) {
        
        eltabex.legacy_2012_1.PyroMod mod = new eltabex.legacy_2012_1.PyroMod();
        mod.openModel(in2012_1, true);
        d_model.fromLegacy(null, mod, warnings); // may throw
        
        printWarnings(warnings);
      }
      return;
      
    }
    
    // assert: version < 20
    
    // Reading entire model with legacy 2006_2 reader
    {
      // Every older version is read whole by the 2006_2 reader and converted the same way.
      try (eltabex.legacy_2006_2.EltaBexObjectInputStream in2006_2 =
          new eltabex.legacy_2006_2.EltaBexObjectInputStream(
            new BufferedInputStream(new FileInputStream(file)))) {
        
        eltabex.legacy_2006_2.PyroMod mod = new eltabex.legacy_2006_2.PyroMod();
        mod.openModel(in2006_2, true);
        d_model.fromLegacy(null, mod, warnings); // may throw
        
        printWarnings(warnings);
      }
    }
  }
  
  ////////////////////////////////////////////////////////////////////////

  // FDS Impl
  
  public void readFDS(String file, PyroLoadOptions opts) throws Exception {
    readFDS(null,file,opts);
  }
  
  /**
   * The component is passed on to the FDS import; a false result reaches the caller as a
   * CancellationException.
   */
  public void readFDS(Component comp, String file, PyroLoadOptions opts) throws Exception {
    d_model.updateGeomSearchesEnabled(opts.cutHoles());
    d_loadOptions = opts;
    initApp();
    boolean success = ImportFDSFile.readFDSFile(comp,null,file,d_model,false);

    if(!success)
      throw new CancellationException();
  }
  
  ////////////////////////////////////////////////////////////////////////
  
  public PyroMod getModel() {
    return this.d_model;
  }
  
  public IPyroDisplayProps getDisplayProps() {
    
    // A new object on each call; the hole filter reads d_loadOptions when getHoleFilter runs, so
    // it follows the options of the latest read.
    return new IPyroDisplayProps() {

      @Override
      public Predicate<IHole> getHoleFilter() {
        return Filters.always(d_loadOptions.cutHoles());
      }

      @Override
      public double getCurveError() {
        // Curve and face tolerances are fixed at 0.1, and no clipping manager or rasterizer is
        // supplied.
        return 0.1;
      }

      @Override
      public double getFaceError() {
        return 0.1;
      }

      @Override
      public ClippingManager getClippingManager() {
        return null;
      }

      @Override
      public FDSRasterization getRasterizer() {
        return null;
      }
      
    };
  }
  
  /**
   * Goes through getSurface, so a second call returns the same wrappers in a new list.
   */
  public Collection<IPyroSurface> getSurfaces() {
    List<IPyroSurface> surfs = new ArrayList<IPyroSurface>();
    for (Surface surf : d_model.getSurfaceMgr().flatten()) {
      surfs.add(getSurface(surf));
    }
    return surfs;
  }

  public IPyroSurface getSurface(Surface surf) {
    IPyroSurface s = d_surfMap.get(surf);
    if (s == null) {
      s = new SurfWrapper(this, surf);
      d_surfMap.put(surf,s);
    }
    return s;
  }
  
  // returns non-null
  public IPyroGeom getNodeAsGeom(IGeomNode geom) {
    IPyroGeom g = d_nodeToGeomMap.get(geom);
    if (g == null) {
      g = new GeomWrapper(this,geom);
      d_nodeToGeomMap.put(geom,g);
    }
    return g;
  }
  
  /**
   * Same first-request caching as getNodeAsGeom, done through computeIfAbsent.
   */
  public IPyroGeomNode getNode(IGeomNode node) {
    return d_nodeMap.computeIfAbsent(node, geom -> new GeomNodeWrapper(this,geom));
  }

  public IPyroPrimProps getProps(IPrimProps props) {
    IPyroPrimProps sprops = d_propsMap.get(props);
    if (sprops == null) {
      sprops = new PrimPropWrapper(this,props);
      d_propsMap.put(props,sprops);
      d_revPropsMap.put(sprops,props);          
    }
    return sprops;
  }
  
  /**
   * Returns null for a wrapper that getProps did not create.
   */
  public IPrimProps getNativeProps(IPyroPrimProps sprops) {
    return d_revPropsMap.get(sprops);
  }
  
  /**
   * Wraps a bare geometry in a fresh node from GeomNodeUtil.newNode. Caching by geometry means
   * that node is made once per geometry, and it differs from any node passed to getNodeAsGeom.
   */
  public IPyroGeom getGeom(IGeom geom) {
    return d_geomMap.computeIfAbsent(
        geom,
        g -> new GeomWrapper(this,GeomNodeUtil.newNode(g)));
  }

  ////////////////////////////////////////////////////////////////////////

  private static Mode convert(Texture.Mode mode) {
    // Maps each mode to the loader mode of the same name; an unmatched constant trips the
    // assertion when assertions are on and otherwise falls back to MODULATE.
    switch(mode) {
    case BLEND     : return Mode.BLEND;
    case DECAL     : return Mode.DECAL;
    case MODULATE  : return Mode.MODULATE;
    case REPLACE   : return Mode.REPLACE;
    }
    assert false;
    return Mode.MODULATE;
  }

  /**
   * Same scheme for wrap modes, falling back to REPEAT.
   */
  private static Wrap convert(Texture.Wrap wrap) {
    switch (wrap) {
    case CLAMP         : return Wrap.CLAMP;
    case CLAMP_TO_EDGE : return Wrap.CLAMP_TO_EDGE;
    case REPEAT        : return Wrap.REPEAT;
    }
    assert false;
    return Wrap.REPEAT;
  }
  
  /**
   * The image bytes may be null when the image is not cached or its data failed to load.
   */
  public PyroTexture getTexture(Texture texture) {
    byte[] imgData = getImageData(texture.image);
    
    return new PyroTexture(
      texture.image.getFilename(),
      texture.uvSet,
      convert(texture.mode),
      convert(texture.wrap),
      texture.borderColor,
      imgData
    );
  }

  private byte[] getImageData(IImage image) {
    // computeIfAbsent stores nothing when the function returns null, so an uncached or unreadable
    // image is tried again on the next request.
    return d_imgDataMap.computeIfAbsent(
        image,
        key -> {
          byte[] imgData = null;
          if (image.isCached()) {
            IStreamSrc src = image.getSource();
            try {
              ByteBuffer buf = IOUtil.loadData(src, 1, false, ByteOrder.nativeOrder()).v1;
              // A buffer with an accessible array is used as is; otherwise its bytes are copied
              // into a new array of the buffer's capacity.
              if (buf.hasArray()) {
                imgData = buf.array();
              } else {
                imgData = new byte[buf.capacity()];
                buf.get(imgData);
              }
            } catch(IOException e) {
              // A load failure is printed and treated as no data.
              e.printStackTrace( );
            }
          }
          return imgData;
        });
  }

  ////////////////////////////////////////////////////////////////////////
  
  public PyroPoint3d getPoint(Point3d pos) {
    // Example: two distinct Point3d objects at (1,2,3) map to the same PyroPoint3d because the
    // lookup is by value.
    PyroPoint3d p = d_pMap.get(pos);
    if (p == null) {
      p = new PyroPoint3d(pos.x,pos.y,pos.z);
      d_pMap.put(pos,p);
    }
    return p;
  }
  
  /**
   * Keeps the argument order; equal input points give the same object in the output.
   */
  public PyroPoint3d[] getPoints(Point3d... points) {
    PyroPoint3d[] p = new PyroPoint3d[points.length];
    for (int i = 0; i < points.length; i++) {
      p[i] = getPoint(points[i]);
    }
    return p;
  }

  ////////////////////////////////////////////////////////////////////////
  
  public PyroLoadOptions getLoadOptions() {
    return d_loadOptions;
  }
  
  ////////////////////////////////////////////////////////////////////////
  
  private int count(Class<? extends IModelObj> clazz) {
    // Counts objects of the given class anywhere in the flattened obstruction tree.
    return d_model.getObstructions().flatten(clazz).size();
  }
  
  public void printSummary(PrintStream ps) {
    ps.println("Num Grids: " + d_model.getGridManager().flatten().size());
    ps.println("Num Generic: " + count(GenericGeomSrc.class));
    ps.println("Num Vents: " + count(Vent.class));
    ps.println("Num Obstructions: " + count(IObstruction.class));
    ps.println("Num Holes: " + count(IHole.class));
  }

  ////////////////////////////////////////////////////////////////////////
  
  public boolean include(IPyroObject obj) {
    // Enabled objects are always included, and disabled ones only when the options ask for them.
    return obj.isEnabled() || d_loadOptions.includeDisabled();
  }
  
  /**
   * Grids come from the flattened grid tree, but obstructions only from getMembers without
   * flattening. Unlike the cached wrappers above, every call makes a new GeomSrcWrapper for each
   * included object.
   */
  public Collection<IPyroGeomSrc> getGeomObjs() {
    // The capacity is the count before filtering, an upper bound on the list size.
    List<IPyroGeomSrc> srcs = new ArrayList<IPyroGeomSrc>(
        d_model.getGridManager().flatten().size() +
        d_model.getObstructions().getMembers().size());
    
    for (Grid grid : d_model.getGridManager().flatten()) {
      if (!include(grid)) continue;
      srcs.add(new GeomSrcWrapper(this,grid));
    }
    for (IPyroObject obj : d_model.getObstructions().getMembers()) {
      if (!include(obj)) continue;
      srcs.add(new GeomSrcWrapper(this,obj));      
    }

    return srcs;
  }
  
  ////////////////////////////////////////////////////////////////////////

  
}
