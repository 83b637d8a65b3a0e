/*
 * Supplies no-argument Surface and Material subclasses, each passing the fixed name "Transient" to
 * its current-model parent and keeping its own serial version.
 */
package eltabex.io.eltabexV5V6;

public class Transient
{

   // <b>inner classes... </b>
  public static class Surface
    extends eltabex.domain.boundcond.surf.Surface
  {
    private static final long serialVersionUID = -2128464707664200230L;

    public Surface() {
      super("Transient");
    }

  }

  public static class Material
    extends eltabex.domain.boundcond.mat.Material
  {
    private static final long serialVersionUID = -7127517739029024026L;

    public Material() {
      super("Transient");
    }

  }

}
