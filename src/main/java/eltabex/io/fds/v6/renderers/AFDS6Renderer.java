package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.vecmath.Point3d;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.quantity.VelocitySign;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Colors;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Default implementations for some methods in {@link IFDS6Renderer}.  Subclasses can override
 * these implementations to customize the different phases of rendering.
 */
public abstract class AFDS6Renderer implements IFDS6Renderer {
	
	/**
	 * The default records nothing and always reports success.
	 */
	@Override
	public boolean markDependency (DepSnapshot deps, IPyroObject modObj, boolean modify) {
		// by default, do nothing
		return true;
	}

	/**
	 * The default keeps the caller's order and returns the same collection.
	 */
	@Override
	public Collection<IPyroObject> sortPyroObjects (Collection<IPyroObject> pyroObjs) {
		// by default, no custom sort
		return pyroObjs;
	}

	/**
	 * Called when all objects have been rendered.  Can be implemented by subclasses to perform
	 * cleanup as necessary.
	 */
	protected void doneRendering (IFDSRecordRenderer recRend) {}
	
	public void fillSingletonRecords (SingletonRecords singletons, IPyroObject... pyroObjs) {
		// The result of the collection overload is the only work done here; nothing else is added.
		fillSingletonRecords(singletons, Arrays.asList(pyroObjs));
	}
	
	@Override
	public void fillSingletonRecords (SingletonRecords singletons, Collection<? extends IPyroObject> pyroObjs) {
		// pyroObj has static type IPyroObject, so this picks the protected single-object overload
		// rather than the varargs one.
		for (IPyroObject pyroObj : pyroObjs) {
			fillSingletonRecords(singletons, pyroObj);
		}
	}
	
	/**
	 * Writes the singleton record for the given PyroObject.  Can be implemented by subclasses
	 * to generate the singleton records for the PyroObject types they are responsible for.
	 * By default, this method does nothing.
	 */
	protected void fillSingletonRecords (SingletonRecords records, IPyroObject pyroObj) {}
	
	public void render (IFDSRecordRenderer recRend, IPyroObject... pyroObjs) {
		render(recRend, Arrays.asList(pyroObjs));
	}
	
	@Override
	public boolean render (IFDSRecordRenderer recRend, Collection<? extends IPyroObject> pyroObjs) {
		boolean rendered = false;
		for (IPyroObject obj : pyroObjs) {
			// |= does not short-circuit, so every object is still rendered after one returns true.
			rendered |= render(recRend, obj);
		}
		// This runs once after the loop, even for an empty collection.
		doneRendering(recRend);
		return rendered;
	}
	
	/**
	 * Writes the normal (non-singleton) records for the given PyroObject.  Can be implemented by
	 * subclasses to generate the records for the PyroObject types they are responsible for.  By
	 * default, this method does nothing.
	 */
	protected boolean render (IFDSRecordRenderer recRend, IPyroObject pyroObj) {
		return false;
	}
	
	//////////////////////////////////////// General purpose rendering helpers ////////////////////////////////////////////
	
	protected static void renderEvac (FDSRenderRecord rec, String evacParam, String meshParam, EvacProps props) {
		// Only SIM and EVAC write evacParam; any other value leaves it unset. The mesh is written
		// independently.
		switch (props.evacuation) {
		case EvacProps.SIM: rec.setValue(evacParam, Boolean.FALSE); break;
		case EvacProps.EVAC: rec.setValue(evacParam, Boolean.TRUE); break;
		}
		if (props.mesh != null) {
			rec.setValue(meshParam, props.mesh.getName());
		}
	}
	
	/**
	 * Renders color information, using the {@link FDS6Colors} class to interpret unusual colors.
	 * If the object is visible, any param name that is <code>null</code> is ignored.
	 */
	protected static void renderColor (FDSRenderRecord rec, boolean visible, Color color, String colorParam, String colorNameParam, String alphaParam) {
		// When invisible, no RGB or alpha is written, only the name.
		if (!visible) {
			rec.setValue(colorNameParam, "INVISIBLE");
		} else if (color != null) {
			boolean setName = false;
			// A named color wins over RGB; RGB is written only when there is no name param or the
			// color has no name.
			if (colorNameParam != null) {
				String name = FDS6Colors.getName(color);
				if (name != null) {
					rec.setValue(colorNameParam, name, false);
					setName = true;
				}
			}
			if (!setName && colorParam != null) {
				rec.setValue(colorParam, new FDSArray(
						Double.valueOf(color.getRed()), Double.valueOf(color.getGreen()), Double.valueOf(color.getBlue())), false);
			}
			if (alphaParam != null) {
				// Alpha is scaled from 0..255 to 0..1, e.g. 128 becomes about 0.502.
				rec.setValue(alphaParam, Double.valueOf(color.getAlpha() / 255.0), false);
			}
		}
	}
	
	/**
	 * Renders an {@link AABox} to the XB parameter.
	 */
	protected static void renderAABox (FDSRenderRecord rec, String param, AABox box) {
		renderXB(rec, param, box.getMin(), box.getMax());
	}
	
	protected static void renderAABox (FDSRenderRecord rec, String param, UnitAABox box) {
		renderXB(rec, param, box.getMin(), box.getMax());
	}
	
	/**
	 * Renders a bounding box using the specified param name and min and max xyz coordinates.  These
	 * minimum and maximum coordinates are interpreted in {@link Geometry#GEOM_LENGTH_UNIT}.
	 */
	protected static void renderXB (FDSRenderRecord rec, String param, Point3d min, Point3d max) {
		// XB is interleaved per axis (xmin, xmax, ymin, ymax, zmin, zmax), not min point then max
		// point.
		rec.setValue(param, new FDSArray(lv(min.x), lv(max.x), lv(min.y), lv(max.y), lv(min.z), lv(max.z)));
	}
	
	private static UnitDouble lv (double val) {return new UnitDouble(val, Geometry.GEOM_LENGTH_UNIT);}
	
	protected static void renderXB (FDSRenderRecord rec, String param, UnitPoint3D min, UnitPoint3D max) {
		rec.setValue(param, new FDSArray(
				min.xu(), max.xu(), min.yu(), max.yu(), min.zu(), max.zu()));
	}
	
	/**
	 * Renders a texture origin to the LOC parameter.  If the specified texture origin is just
	 * {@link TexOrigin#DEF_LOC}, nothing is rendered.
	 */
	protected static void renderTextureOrigin (FDSRenderRecord rec, String param, FDSObject obj, TexOrigin texOrigin) {
		UnitPoint3D pt = texOrigin.getWorld(obj);
		// only render loc if texture origin is not equal to default
		if (!pt.equals(TexOrigin.DEF_LOC)) {
			renderLoc(rec, param, pt);
		}
	}
	
	protected static void renderLoc (FDSRenderRecord rec, String param, UnitPoint3D loc) {
		renderLoc(rec, param, loc, true);
	}
	
	protected static void renderLoc (FDSRenderRecord rec, String param, UnitPoint3D loc, boolean isQuantified) {
		// The three-argument overload always passes isQuantified as true.
		rec.setValue(param, new FDSArray(loc.xu(), loc.yu(), loc.zu()), isQuantified);
	}
	
	//////////////////////////////////////////// Basic rendering helpers //////////////////////////////////////////////////
	
	protected static void renderTVal (FDSRenderRecord rec, FDSNameMap nm, Map<String, Ramp> rampMap, String parentName,
			TimeBasedValue tVal, String valParam, String rampParam, String tauParam, boolean isQuantified) {
		
		rec.setValue(valParam, tVal.val, isQuantified);
		renderTimeFunc(rec, nm, rampMap, parentName, tVal.func, rampParam, tauParam);
	}
	
	/**
	 * Renders a {@link TimeFunction}.  TanH and TSquared functions are rendered using the tau param
	 * (TSquared with its value negated).  All other functions are rendered using a {@link Ramp}.
	 */
	protected static void renderTimeFunc (FDSRenderRecord rec, FDSNameMap nm, Map<String,Ramp> rampMap, String parentName, 
			TimeFunction tFunc, String rampParam, String tauParam) {
		
		if (tFunc instanceof TimeFunction.TanH) {
			if (tauParam != null) {
				// TanH writes nothing when tauParam is null.
				rec.setValue(tauParam, tFunc.val, false);
			}
		} else if (tFunc instanceof TimeFunction.TSquared) {
			// This writes tauParam without a null check, and negates it, e.g. a value of 100 is
			// written as -100.
			rec.setValue(tauParam, ((TimeFunction.TSquared)tFunc).val.negate(), false);
		} else {
			// default implementation, render pt pairs as ramp
			assert rampParam != null;
			// Asserts only run with -ea; otherwise a non-Ramp value fails at the cast below with
			// ClassCastException.
			assert tFunc instanceof TimeFunction.Custom;
			Ramp ramp = (Ramp)tFunc.val;
			String rampName = RampRenderer.createID(nm, parentName, rampParam);
			// A ramp whose generated name already exists replaces the earlier entry in rampMap.
			rampMap.put(rampName, ramp);
			rec.setValue(rampParam, rampName, false);
		}
	}
	
	protected void renderVariant (IFDSRecordRenderer recRend, FDSRenderRecord rec, FDSNameMap nm,
			Map<String,Ramp> rampMap, String parentName, Variant var, String constParam, String rampParam) {
		
		// Each branch also needs its param to be non-null; if neither applies, nothing is written.
		if (var.isRamp() && rampParam != null) {
			String rampName = RampRenderer.createID(nm, parentName, rampParam);
			rampMap.put(rampName, (Ramp)var.val);
			rec.setValue(rampParam, rampName, false);
		} else if (var.isConstant() && constParam != null) {
			rec.setValue(constParam, (UnitDouble)var.val);
		}
	}
	
	protected void renderSimpleVariant (FDSRenderRecord rec, String param, Variant var) {
		// rampParam is null, so the ramp branch that would use nm and rampMap is never taken; only
		// a constant can be written.
		renderVariant(null, rec, null, null, null, var, param, null);
	}
	
	protected static void renderAARectangle (FDSRenderRecord rec, String param, AARectangle rect) {
		renderAABox(rec, param, rect.getBoundingBox(new AABox()));
	}
	
	/**
	 * Translates a {@link VelocitySign} into an integer for use with VEL_T, or <code>null</code>
	 * if no translation is necessary or possible (as in the case of {@link VelocitySign#ALWAYS_POSITIVE}).
	 */
	protected static Integer renderVelocitySign (VelocitySign sign) {
		// A null sign makes the switch throw NullPointerException.
		switch (sign) {
		case MATCH_U: return Integer.valueOf(1);
		case MATCH_V: return Integer.valueOf(2);
		case MATCH_W: return Integer.valueOf(3);
		case ALWAYS_POSITIVE: return null;
		}
		// This is reached only for a constant not listed above.
		return null;
	}
	
	protected static void renderCustomFDSProps (FDSRenderRecord rec, ICustomFDSPropsContainer container) {
		// The custom props are chosen by the record's type.
		renderCustomFDSProps(rec, container.getCustomFDSProps(rec.getType()));
	}
	
	protected static void renderCustomFDSProps (FDSRenderRecord rec, CustomFDSProps props) {
		for (Map.Entry<String,String> e : props.getProps().entrySet()) {
			// Each value is passed as a single-element list.
			rec.addUnknownProp(e.getKey(), Arrays.asList(e.getValue()));
		}
	}
	
	//////////////////////////////////////////////// More complex rendering helpers ///////////////////////////////////////////////
	
	/**
	 * Returns the color that should be used to render the specified bounding surface.  If the surface has an appearance
	 * with no diffuse texture, its diffuse color is used.  Otherwise, {@code bkColor} is returned.
	 * @param bkColor  The color to return if the specified surface's diffuse color should not be used.  May be <code>null</code>.
	 * @param bndSurf  The bounding surface to get the color of.  May be <code>null</code>.
	 * @return  The calculated color.
	 */
	protected static Color resolveSurfaceColor (Color bkColor, Surface bndSurf) {
		// A null surface or appearance, or a diffuse texture, falls through to bkColor.
		if (bndSurf != null && bndSurf.getAppearance() != null) {
			if (bndSurf.getAppearance().getAttributes().getTexture(MatChannel.DIFFUSE) == null) {
				return bndSurf.getAppearance().getAttributes().getDiffuseColorWithOpacity();
			}
		}
		return bkColor;
	}

}
