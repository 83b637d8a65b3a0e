/*
 * Declares FDS objects whose geometry is described with surfaces and texture mapping. Two shared
 * property objects let a Composite read or set the UV mapper table and the texture origin through
 * the interface. Display geometry is produced by the implementer from the owning PyroMod domain.
 */
package eltabex.domain.geom;

import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import javax.vecmath.Point2d;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;

/**
 * Interface for objects in FDS that are specified with surfaces.
 *
 */
public interface ISurfObj extends FDSObject {

	/**
	 * defines the uv table property
	 */
	@SuppressWarnings("rawtypes")
	public static Composite.IObjectProp<ISurfObj, Map<String, IElemSource<Point2d>>> texMapperProp = new Composite.AObjectProp<ISurfObj, Map<String, IElemSource<Point2d>>>(ISurfObj.class) {

		@Override
		public void set(ISurfObj obj, Map<String, IElemSource<Point2d>> value) {
			// The geometry is replaced with the node returned after applying the map as a uniform
			// UV property.
			obj.setGeom(obj.getGeom().applyUniformProp(Elements.UV, value));
		}

		@Override
		public Object get(ISurfObj obj) {
			// The flattened UV entries are merged with Composite.getProperty, compared by
			// Objects.equals so null entries compare without error.
			return Composite.getProperty(obj.getGeom().flatUVIterator(), (a, b) -> {
				return Objects.equals(a, b);
			});
		}
	};

	/**
	 * defines the tex origin property
	 */
	public static Composite.IObjectProp<ISurfObj, TexOrigin> texOriginProp = new Composite.AObjectProp<ISurfObj, TexOrigin>(ISurfObj.class) {

		@Override
		public void set(ISurfObj object, TexOrigin value) {
			object.setTextureOrigin(value);

		}

		@Override
		public Object get(ISurfObj object) {
			return object.getTextureOrigin();
		}
	};

	public Predicate<Surface> getSurfFilter();

	public Surface[] getSurfaces();

	public void setSurfaces(Surface[] surf);

	@Override
	public IGeomNode getGeom();

	@Override
	public void setGeom(IGeomNode geom);

	@Override
	default public DisplayGeom getDisplayGeom(IDisplayProps params) {
		// The domain must be a PyroMod; any other type throws ClassCastException at this cast.
		PyroMod domain = (PyroMod) getDomain();
		return getDisplayGeom(domain, params);
	}

	public DisplayGeom getDisplayGeom(PyroMod domain, IDisplayProps props);

	/**
	 * @return the number of "faces" of this object.
	 */
	public int getNumFaces();

	public TexOrigin getTextureOrigin();

	public void setTextureOrigin(TexOrigin to);
}
