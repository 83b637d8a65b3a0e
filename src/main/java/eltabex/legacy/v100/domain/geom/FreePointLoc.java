package eltabex.legacy.v100.domain.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;

import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Readers never keep this type: readResolve swaps each deserialized instance for
 * eltabex.domain.geom.FreePointLoc.
 */
public class FreePointLoc
  implements Serializable
{
    // <b>protected members</b>
  static final long serialVersionUID = 1L;

 /**
   * Location of point.
   */
  public final UnitPoint3D d_location;

  /**
   * Orientation of ray.
   */
  public final Vector3d d_orientation;

  /**
   * Rotation about ray.
   */
  public final UnitDouble d_rotation;

    // <b>private.. </b>
    /**
    * Base rotation vector (0,0,-1).
    */
  private static final Vector3d s_baseRotVec = new Vector3d(0, 0, -1);

    // <b>constructors... </b>
    /**
     * Constructor for origin.
     */
    public FreePointLoc() {
      this(Geometry.UP3D_ZERO);
    }

    /**
     * Constructor with location.
     */
    public FreePointLoc(UnitPoint3D location) {
      // The default orientation equals s_baseRotVec, but it is a separate instance, so callers may
      // change it without touching the shared constant.
      this(location, new Vector3d(0, 0, -1));
    }

    /**
     * Constructor with location and orientation.
     */
    public FreePointLoc(UnitPoint3D location, Vector3d vector) {
      // The default rotation about the ray is 0 degrees.
      this(location, vector, new UnitDouble(0, NonSI.DEGREE_ANGLE));
    }

    /**
     * Constructor with all props.
     */
    public FreePointLoc(UnitPoint3D location, Vector3d orientation,
                        UnitDouble rotationDegrees)
    {
      d_location = location;
      d_orientation = orientation;
      d_rotation = rotationDegrees;
    }

  // <i>serialization methods... </i>
    @SuppressWarnings("serial")
	private Object readResolve() throws ObjectStreamException
    {
      // The location is converted to a Point in Geometry.LU units. Orientation and rotation are
      // passed on as they are.
      return new eltabex.domain.geom.FreePointLoc(
        new Point(
          d_location.getPoint3dValue(Geometry.LU)),
        d_orientation,
        d_rotation);
    }
}
