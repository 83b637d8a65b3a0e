/*
 * Reads vents saved in this older layout and, through readResolve, rebuilds each one as a
 * current-model eltabex.domain.geom.Vent carrying its surface, rectangle, fire spread, normal,
 * texture data, louver, custom properties, enabled flag and open properties. The AFDSObject and
 * ISurfObj overrides return null, false or 0 and their setters discard input, so none of them
 * touch the stored fields. The nested VentGeom converts itself to the current Vent.VentGeom in the
 * same way.
 */
package eltabex.legacy.v78.domain.geom;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.AFDSObject;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.rasterization.IFDSObjProps;

import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;

public class Vent
  extends AFDSObject
  implements ISurfObj
{
  // <b>protected members... </b>
  static final long serialVersionUID = 1L;

  /**
   * Boundary condition.
   */
  private Surface d_surf;

  /**
   * Vent geometry.
   */
  private AARectangle d_quad;

  /**
   * Normal of vent.
   */
  private Vector3d d_normal;

  /**
   * Texture origin.
   */
  private TexOrigin d_texOrigin;

  /**
   * Texture mapper.
   */
  private Object d_texMapper;

  /**
   * Vector along which the vent "louvers" extend.
   */
  private Vector3d d_louver;

  /**
   * Open/Vent properties.
   */
  private eltabex.domain.geom.Vent.OpenProps d_openProps;

  /**
   * Fire spread source and rate. Else null.
   */
  private FireSpread d_fireSpread;

    // <b>constructors...</b>
  /**
   * Constructor.
   */
  public Vent(String name) {
      super(name);
    }

    // <b>public methods...</b>
    // <i>overrides... </i>
    public IFDSObjProps getFragGenerator() {
      return null;
    }

    public boolean isControllable() {
      return false;
    }

    public DisplayGeom getDisplayGeom(PyroMod xface,
                                      IDisplayProps props)
    {
      return null;
    }

    public IGeomNode getGeom() {
      return null;
    }

    public void setGeom(IGeomNode geom) {
    }

    // <i>ISurfObj implementation... </i>
    public void getCustomFDSTypes(Collection<String> typeCol) {
    }

    public Predicate<eltabex.domain.boundcond.surf.Surface> getSurfFilter() {
      return null;
    }

  public eltabex.domain.boundcond.surf.Surface[] getSurfaces() {
    return null;
  }

    public void setSurfaces(eltabex.domain.boundcond.surf.Surface[] surfs) {
    }

    public int getNumFaces() {
      return 0;
    }

    public TexOrigin getTextureOrigin() {
      return null;
    }

    public void setTextureOrigin(TexOrigin origin) {
    }

    // <i>serialization methods... </i>
    private Object readResolve() throws ObjectStreamException {
      // A new AARectangle is copied from d_quad, which therefore must not be null; without a
      // stored FireSpread, both spread rate and source are passed as null.
      eltabex.domain.geom.Vent vent = new eltabex.domain.geom.Vent(
        getName(),
        d_surf,
        new AARectangle(
          d_quad.d_plane,
          d_quad.d_planeVal,
          d_quad.d_minx,
          d_quad.d_miny,
          d_quad.d_maxx,
          d_quad.d_maxy,
          d_quad.flipped),
        d_fireSpread == null ? null : d_fireSpread.d_spreadRate,
        d_fireSpread == null ? null : d_fireSpread.d_source);

      // Applied after construction through setters; null values are forwarded as they are.
      vent.setNormal(d_normal);
      vent.setTextureOrigin(d_texOrigin);
      // The stored mapper goes under the fixed key "uvset"; a non-IElemSource value makes the cast
      // throw ClassCastException, and null is kept as the map value.
      vent.setTexMappers(
        Collections.singletonMap(
          "uvset", (IElemSource) d_texMapper));
      vent.setLouver(d_louver);
      // Custom FDS properties and the enabled state are read from the inherited AFDSObject fields.
      vent.setCustomFDSProps(getCustomFDSProps());
      vent.setEnabled(isEnabled());
      // Open properties are copied into a new OpenProps only when stored, taking their temperature
      // and pressure.
      if (d_openProps != null) {
        vent.setOpenProps(
          new eltabex.domain.geom.Vent.OpenProps(
            d_openProps.temp, d_openProps.pressure));
      }
      return vent;
    }

    /**
   * Vent geometry.
   */
  public static class VentGeom
    extends AARectangle
  {
      /**
       * Must match the value in streams written for this format, or reading fails with
       * InvalidClassException.
       */
      static final long serialVersionUID = -7721415650741267503L;

    /**
     * These final fields get their values from the stream during deserialization; the null
     * initializers only matter for direct construction.
     */
    public final Vector3d normal = null;
    public final FireSpread fireSpread = null;
    public final Vector3d louver = null;
    public final UnitDouble radius = null;

      private Object readResolve() throws ObjectStreamException {
        // Hands over this rectangle with its normal, louver and radius; of a fire spread, only the
        // source is passed on, not its rate.
        return new eltabex.domain.geom.Vent.VentGeom(
          this,
          normal,
          fireSpread == null ? null : fireSpread.d_source,
          louver,
          radius);
    }
  }

}
