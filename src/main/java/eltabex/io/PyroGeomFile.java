/*
 * Exports model geometry to a single geometry file through TeciGeomWriter. The one static method
 * builds a list of export objects in two passes. The first pass, which depends on a preference,
 * adds the boundary faces of each visible merged grid. The second adds each enabled, visible
 * surface object. When FDS output is requested, each object is tagged with an FDS type and the
 * mesh ids it belongs to. Finally the method either deletes the target file and reports false, or
 * writes everything with the current display error tolerances.
 */
package eltabex.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.Grid;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.Vent;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.geom.IPyroDisplayProps;
import eltabex.io.fds.EnabledFilter;
import eltabex.mv.displays.ClippingManager;
import eltabex.mv.displays.GridDisplay;

import thunderheadeng.cad.out.TeciGeomWriter;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.Filters;

//---------------------------------------------------------------------------
/**
 * Static utility namespace for interacting with geometry (".geom") files.
 */
public class PyroGeomFile
{
  //-------------------------------------------------------------------------

  /**
   * Output all objects to the specified directory as a GEOM file.
   * @return true if the file was written, false if it was empty and deleted.
   * @throws IOException
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public static boolean write(File dir, String fileName, final PyroMod mod,
                              Collection<? extends IPyroObject> objects,
                              boolean fdsOutput,
                              Map<IObstruction, List<Integer>> obstructionMeshIds,
                              Map<Vent, Integer> ventMeshIds,
                              boolean keepEmpty, final Predicate<IHole> allowedCuttingHoles)
      throws IOException
  {
    // The path is resolved even when nothing is written, so that the empty case can delete a file
    // left at the same path.
    File outFile = new File(dir, fileName);
    Collection geoms = new ArrayList<Object>();

    // Rejects the mirror, open and periodic predefined surfaces. The same predicate later decides
    // both whether grid boundaries are exported at all and which vents are skipped.
    Predicate<Surface> allowedExportedSurfaces =
        Filters.reject(mod.getSurfaceMgr().get(PredefSurf.MIRROR),
                       mod.getSurfaceMgr().get(PredefSurf.OPEN),
                       mod.getSurfaceMgr().get(PredefSurf.PERIODIC));
    // Grid boundary faces are drawn with the model's default surface. If that surface is one of
    // the rejected ones, the whole boundary pass below is skipped.
    Surface surfDefault = mod.getSimParams().getMisc().getSurfDefault();

    // Export the boundaries of visible grids.
    if (PyroPrefs.getBoolean(PyroPrefs.RESULTS_MESHBOUNDS)
        && allowedExportedSurfaces.test(surfDefault))
    {
      Collection<Vent> vents = Hierarchy.flatten(objects, Vent.class);
      // Only enabled grids take part in the merge, and vents are passed along with them.
      // Visibility is checked per grid afterwards, so hidden grids still shape the merged
      // boundaries but are not exported themselves.
      Collection<Grid> grids = Hierarchy.flatten(objects, Grid.class,
                                                 new EnabledFilter());
      for (Map.Entry<Grid, GridMergeUtil.BoundaryInfo> entry
           : GridMergeUtil.mergeGrids(grids, vents).faces.entrySet()) {
        Grid grid = entry.getKey();
        if (!grid.isVisible())
          continue;
        // The sign of each face plane evaluated at the grid centre decides its orientation. A
        // negative value flips the face, so after this loop every face gives the centre a
        // non-negative value and all faces of one grid are oriented the same way relative to its
        // interior.
        Point3d pt = grid.getBounds().getCenter();
        for (Face face : entry.getValue().faces) {
          if (face.plane.dot(pt) < 0)
            face.flipOrient();
        }
        IGeomNode geom =
            GridDisplay.generateDisplayData(entry.getValue().faces,
                                            entry.getValue().boundaryEdges,
                                            surfDefault)
                .getGeom(true);
        // The surface itself is passed along only when it has an appearance; otherwise only its
        // colour is used.
        IPrimProps.Face primFace = new IPrimProps.Face(surfDefault.getColor(),
            surfDefault.getAppearance() == null ? null : surfDefault, 2);
        // Grid boundaries carry no mesh ids. Their type is FDS_MESH only for FDS output and
        // GENERIC otherwise.
        geoms.add(new TeciGeomWriter.DefaultObj(
            fdsOutput ? TeciGeomWriter.Type.FDS_MESH : TeciGeomWriter.Type.GENERIC,
            grid.getName(),
            new DisplayGeom(geom, primFace),
            Collections.emptyList()));
      }
    }

    Collection<ISurfObj> surfObjs =
        Hierarchy.flatten(objects, ISurfObj.class);
    Collection extras = new ArrayList<Object>();

    // Fixed tessellation tolerances of 0.1 are used here instead of the display preferences. Only
    // the hole filter comes from the caller, and it controls which holes may cut the exported
    // objects.
    IPyroDisplayProps displayProps = new IPyroDisplayProps()
    {
      @Override
      public double getFaceError()
      { return 0.1; }

      @Override
      public double getCurveError()
      { return 0.1; }

      @Override
      public Predicate<IHole> getHoleFilter()
      { return allowedCuttingHoles; }

      @Override
      public FDSRasterization getRasterizer()
      { return null; }

      @Override
      public ClippingManager getClippingManager()
      { return null; }
    };
    for (ISurfObj obj : surfObjs) {
      if (!obj.isEnabled() || !obj.isVisible())
        continue;
      // Only vents are filtered by surface. Obstructions and other surface objects are exported
      // whatever surface they use.
      if (obj instanceof Vent && !allowedExportedSurfaces.test(((Vent)obj).getSurface()))
        continue;
      TeciGeomWriter.Type exportType = TeciGeomWriter.Type.GENERIC;
      // These defaults stay in force when FDS output is off, and also for FDS output of objects
      // that are neither vents nor obstructions.
      Collection<Integer> meshes = Collections.emptyList();
      
      if (fdsOutput) {
        if (obj instanceof Vent) {
          exportType = TeciGeomWriter.Type.FDS_VENT;
          // A vent maps to at most one mesh. A vent missing from the map is exported with no mesh
          // ids instead of failing.
          Integer mesh = ventMeshIds.get((Vent)obj);
          if (mesh != null)
            meshes = Collections.singleton(mesh);
        }
        else if (obj instanceof IObstruction) {
          exportType = TeciGeomWriter.Type.FDS_OBST;
          // An obstruction may span several meshes, so it is given the whole list. An unmapped
          // obstruction gets an empty list.
          meshes = obstructionMeshIds.getOrDefault((IObstruction)obj, Collections.emptyList());
        }
      }
      
      DisplayGeom displayGeom = obj.getDisplayGeom(mod, displayProps);
      geoms.add(new TeciGeomWriter.DefaultObj(exportType, obj.getName(), displayGeom, meshes));
    }

    // With keepEmpty false and nothing collected, the file at this path is deleted so that output
    // from an earlier write does not survive. With keepEmpty true, a file with no objects is still
    // written.
    if (!keepEmpty && geoms.isEmpty() && extras.isEmpty()) {
      // Don't write an empty file.
      outFile.delete();
      return false;
    }
    else {
      // The edge and face error preferences are read at write time, so changing them affects the
      // next export.
      TeciGeomWriter.writeVis(outFile, new TeciGeomWriter.Options(
                          PyroPrefs.getDouble(PyroPrefs.DISPLAY_EDGE_ERROR),
                          PyroPrefs.getDouble(PyroPrefs.DISPLAY_FACE_ERROR)),
                        geoms, extras);
      return true;
    }
  }

}
//---------------------------------------------------------------------------
