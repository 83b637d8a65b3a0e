package eltabex.io;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.TexOrigin;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;

/**
 * The Smokeview geometry file (.ge1, the RENDER_FILE of FDS's DUMP record):
 * the textured faces of the model's objects, so that Smokeview shows the
 * model's textures over the results. It lists the appearances (a material's
 * color and texture image, with the texture origin of the faces using it; a
 * texture tile is 1 m wide and high, as the model's own texture coordinates
 * are) and then the faces as quadrilaterals (a triangle repeats its last
 * point), each with the index of its appearance:
 *
 * <pre>
 * [APPEARANCE]
 * number of appearances
 * name
 * index red green blue width height alpha shininess origin-x origin-y origin-z
 * texture image file
 * ...
 * [FACES]
 * number of faces
 * x1 y1 z1 x2 y2 z2 x3 y3 z3 x4 y4 z4 appearance-index
 * ...
 * </pre>
 *
 * Colors are fractions (0 to 1), lengths in metres.
 */
public final class GE1File
{
	/** How far the triangles of a curved face may be off it (m). */
	private static final double FACE_ERROR = 0.01;

	private GE1File()
	{
	}

	/**
	 * Writes the file of the model's textured faces.
	 *
	 * @param path where to write the file
	 * @param imagePaths the name each texture image was written to, beside the file
	 * @return whether the file holds any face (it is written in any case)
	 */
	public static boolean writeFile(String path, PyroMod model, Map<IImage, String> imagePaths) throws IOException
	{
		// Insertion order is index order. Each new look gets the map's size as its index, so
		// writing the entries in order lists appearances 0, 1, 2 and so on, matching the indices
		// in the face lines.
		Map<Look, Integer> looks = new LinkedHashMap<Look, Integer>();
		List<String> faces = new ArrayList<String>();

		for (IModelObj obj : model.getObstructions().flatten())
		{
			if (!(obj instanceof ISurfObj))
				continue;
			ISurfObj surfObj = (ISurfObj) obj;
			DisplayGeom dg = surfObj.getDisplayGeom(model, null);
			Point3d origin = getTextureOrigin(surfObj);
			// The i-th entry of dg.props is taken as the properties of the i-th primitive.
			List<IPrimitive> prims = GeomUtil.explodeToTypes(dg.geom, 1);
			for (int i = 0; i < prims.size(); i++)
			{
				Material appearance = getAppearance(dg.props.get(i));
				// A primitive with no material, or whose material has no diffuse texture, is left
				// out of the file.
				if (appearance == null)
					continue;
				Texture texture = appearance.getAttributes().getTexture(MatChannel.DIFFUSE);
				if (texture == null)
					continue;
				// Looks match on the same material and texture objects and an equal origin. One
				// material used with two texture origins therefore becomes two appearances.
				Look look = new Look(appearance, texture, origin);
				Integer index = looks.get(look);
				if (index == null)
				{
					index = Integer.valueOf(looks.size());
					looks.put(look, index);
				}
				if (prims.get(i) instanceof IFace)
					for (Point3d[] quad : toQuads((IFace) prims.get(i)))
						faces.add(quadLine(quad, index.intValue()));
			}
		}

		// Everything is gathered before the file is opened, because each section starts with its
		// count.
		try (PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path),
				StandardCharsets.UTF_8))))
		{
			out.println("[APPEARANCE]");
			out.println(looks.size());
			for (Map.Entry<Look, Integer> e : looks.entrySet())
			{
				Look look = e.getKey();
				Color c = look.appearance.getAttributes().getDiffuseColorWithOpacity();
				out.println(look.appearance.getName());
				// Width and height are 1 (a 1 m texture tile) and shininess is 0. Channels are
				// scaled from 0-255, so red 255 is written as 1.00000 and 128 as 0.501961.
				out.println(String.format(Locale.US, "%d %s %s %s %s %s %s %s %s %s %s", e.getValue(),
						num(c.getRed() / 255.0), num(c.getGreen() / 255.0), num(c.getBlue() / 255.0), num(1.0),
						num(1.0), num(c.getAlpha() / 255.0), num(0.0), num(look.origin.x), num(look.origin.y),
						num(look.origin.z)));
				String file = imagePaths.get(look.texture.image);
				// When no written name is known, the image's own file name is used.
				out.println(file != null ? file : look.texture.image.getFilename());
			}
			out.println("[FACES]");
			out.println(faces.size());
			for (String face : faces)
				out.println(face);
			// PrintWriter does not throw on write errors. checkError flushes and reports them, so
			// a failed write is thrown instead of leaving a short file unnoticed.
			if (out.checkError())
				throw new IOException("Could not write " + path);
		}
		return !faces.isEmpty();
	}

	/** The appearance the face is shown with: the material itself, or a surface's. */
	private static Material getAppearance(IPrimProps props)
	{
		IMaterial mat = props == null ? null : props.getMaterial();
		if (mat instanceof Surface)
			return ((Surface) mat).getAppearance();
		if (mat instanceof Material)
			return (Material) mat;
		return null;
	}

	/** Where the textures of the object's faces start, in the world ({@link Geometry#LU}). */
	private static Point3d getTextureOrigin(ISurfObj obj)
	{
		TexOrigin to = obj.getTextureOrigin();
		if (to == null)
			return new Point3d();
		Point3d origin = to.getLocal().getPoint3dValue(Geometry.LU);
		// A relative origin is offset by the lowest corner of the object's bounding box.
		if (to.isRelativeToObj())
			origin.add(obj.getGeom().getBoundingBox(new AABox()).getMin());
		return origin;
	}

	/**
	 * The face as quadrilaterals: a flat face of three or four points as it
	 * is, any other as its triangles.
	 */
	private static List<Point3d[]> toQuads(IFace face)
	{
		List<Point3d[]> ret = new ArrayList<Point3d[]>();
		if (face instanceof IPolygon)
		{
			IPolygon poly = (IPolygon) face;
			int n = poly.getNumPoints(0);
			// A polygon with holes or more than four points goes to triangles. For a triangle n -
			// 1 is 2, so its third point is repeated.
			if (poly.getNumLoops() == 1 && (n == 3 || n == 4))
			{
				ret.add(new Point3d[] { poly.getPoint(0, 0), poly.getPoint(0, 1), poly.getPoint(0, 2),
						poly.getPoint(0, n - 1) });
				return ret;
			}
		}
		// Each triangle stays within FACE_ERROR of a curved face, and its third point is repeated
		// to make a quadrilateral.
		for (Triangle t : GeomUtil.getTriangles(FACE_ERROR, face))
			ret.add(new Point3d[] { t.p1, t.p2, t.p3, t.p3 });
		return ret;
	}

	private static String quadLine(Point3d[] quad, int look)
	{
		StringBuilder sb = new StringBuilder();
		for (Point3d p : quad)
			sb.append(num(p.x)).append(' ').append(num(p.y)).append(' ').append(num(p.z)).append(' ');
		return sb.append(look).toString();
	}

	private static String num(double d)
	{
		// Locale.US keeps the decimal point a dot whatever the default locale. %.6g gives six
		// significant digits: 0.5 is 0.500000, 1234.5678 is 1234.57, 2500000 is 2.50000e+06.
		return String.format(Locale.US, "%.6g", d);
	}

	/** An appearance of the file: a material's look with the origin of its texture. */
	private static final class Look
	{
		final Material appearance;
		final Texture texture;
		final Point3d origin;

		Look(Material appearance, Texture texture, Point3d origin)
		{
			this.appearance = appearance;
			this.texture = texture;
			this.origin = origin;
		}

		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof Look))
				return false;
			Look other = (Look) o;
			// Material and texture are compared by identity, the origin by value, and hashCode
			// follows the same rule. An origin must not change while its look is a map key.
			return appearance == other.appearance && texture == other.texture && origin.equals(other.origin);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(System.identityHashCode(appearance), System.identityHashCode(texture), origin);
		}
	}
}
