/*
 * Bundles the settings a drawing pass reads from one object: a clipping manager, a rasterizer,
 * whether holes are cut, and fixed curve and face tolerances. Native material lookup is passed
 * through to the PyroNativeProps given at construction. Clipping manager and rasterizer stay null
 * until their setters are called.
 */
package eltabex.mv;

import java.util.function.Predicate;

import eltabex.domain.geom.IHole;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.geom.IPyroDisplayProps;
import eltabex.mv.displays.ClippingManager;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.NativeMaterial;
import thunderheadeng.util.Predicates;

public class PyroDrawProps implements IPyroDisplayProps, INativeDisplayProps, Cloneable {
	private final PyroNativeProps d_nprops;
	private ClippingManager d_clipRegion = null;
	private boolean d_cutHoles = true;
	private FDSRasterization d_rasterizer = null;
	
	public PyroDrawProps(PyroNativeProps nprops) {
		d_nprops = nprops;
	}
	
	@Override
	public PyroDrawProps clone(){
		try {
			// Object.clone copies the fields one by one, so a clone shares the same native props,
			// clipping manager and rasterizer references but keeps its own copy of the hole flag.
			return (PyroDrawProps) super.clone();
		} catch(CloneNotSupportedException e){
			// The class implements Cloneable, so super.clone does not throw here.
			return null;
		}
	}

	@Override
	public ClippingManager getClippingManager(){ return d_clipRegion; }
	public void setClippingManager(ClippingManager clipRegion){ d_clipRegion = clipRegion; }

	@Override
	public FDSRasterization getRasterizer(){ return d_rasterizer; }
	public void setRasterizer(FDSRasterization rast){ d_rasterizer = rast; }

	public void setCutHoles(boolean cut){
		if(d_cutHoles == cut) return;
		d_cutHoles = cut;
	}

	public boolean cutHoles(){ return d_cutHoles; }
	
	@Override
	public Predicate<IHole> getHoleFilter(){ return Predicates.always(d_cutHoles); }

	@Override
	public double getCurveError(){ return 0.01; }
	@Override
	public double getFaceError(){ return 0.1; }

	public NativeMaterial getNativeMat(IMaterial mat){
		return d_nprops.getNativeMat(mat);
	}
}
