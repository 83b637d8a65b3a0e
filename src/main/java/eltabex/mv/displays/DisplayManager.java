/*
 * Builds seven display sub-managers over several scenes, each taking the model objects its
 * type-based filter accepts, and fans every lifecycle call out to them. Bulk add, update and
 * addToScene give each manager its filtered subset in construction order, while remove and
 * removeFromScene walk the managers in reverse. addDisplays and removeDisplays instead route each
 * object to the first manager that accepts it, and getDisplay returns the first non-null display.
 * All managers share one DisplayFilter and the ModelView's draw props. updateMode moves the floor
 * and grid managers between scenes for 2D and 3D views.
 */
package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import eltabex.PyroMod;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

/** Manages all Model View displays in the model */
public class DisplayManager implements IPyroDisplayMgr<Object> {
	private final PyroMod d_domain;
	private final ModelView d_mv;
	
	private final ModelScene d_scene;
	private final ModelScene d_capsScene;
	private final ModelScene d_patchScene;
	private final ModelScene d_backgroundScene;
	private final ModelScene d_gridScene;
	
	public final DisplayFilter d_dispFilter;
	
	public final GridDisplayManager d_gridDispMan;
	public final FloorDisplayManager d_floorDispMan;
	public final GeomDisplayMgr d_geomDispMan;
	public final LabelMgr d_labelMan;
	public final GeomDisplayMgr d_patchDispMan;
	public final GeomDisplayMgr d_clipDispMan;
	public final GeomDisplayMgr d_exClipDispMan;
	
	/**
	 * Fixed by the constructor. The order sets the precedence for getDisplay and getFirstMgr and
	 * the order of every fan-out loop.
	 */
	private IPyroDisplayMgr<?>[] d_allManagers;
	
	public DisplayManager(PyroMod domain, ModelView mv, ModelScene scene, ModelScene capsScene, ModelScene patchScene, ModelScene backgroundScene, ModelScene gridScene, ModelScene clipScene, ModelScene exClipScene){
		d_domain = domain;
		d_mv = mv;
		
		d_scene = scene;
		d_capsScene = capsScene;
		d_patchScene = patchScene;
		d_backgroundScene = backgroundScene;
		d_gridScene = gridScene;
		
		d_dispFilter = new DisplayFilter();
		
		d_gridDispMan = new GridDisplayManager(domain, scene, mv, d_dispFilter);
		d_floorDispMan = new FloorDisplayManager(domain, patchScene, mv, d_dispFilter);
		
		Predicate<Object> vent = new TypeFilter(new Class[]{ Vent.class, FlowMeasurer.class });
		Predicate<Object> sectionBox = new TypeFilter(new Class[]{ SectionBox.class });
		Predicate<Object> cameraState = new TypeFilter(new Class[]{ CameraState.class });
		// The main geometry manager takes whatever none of the vent, section box or camera state
		// filters accepts. For example, a SectionBox goes to the clip manager and is kept out of
		// the main scene.
		Predicate<Object> normalFilter = vent.or(sectionBox).or(cameraState).negate();
		d_geomDispMan = new GeomDisplayMgr(domain, mv,
				t -> {
					// NORMAL maps to the main scene and CLIP_CAPS to the caps scene, wrapped with
					// ofNullable so a null caps scene yields empty. Every other target has no
					// scene.
					switch(t){
					case NORMAL: return Optional.of(d_scene);
					case CLIP_CAPS: return Optional.ofNullable(d_capsScene);
					default: return Optional.empty();
					}
				},
				mv.getDrawProps(),
				d_dispFilter,
				normalFilter
			);
		
		d_patchDispMan = new GeomDisplayMgr(domain, mv,
				GeomDisplayMgr.newSceneMap(d_patchScene),
				mv.getDrawProps(),
				d_dispFilter,
				vent
			);
		
		d_clipDispMan = new GeomDisplayMgr(domain, mv,
				GeomDisplayMgr.newSceneMap(clipScene),
				mv.getDrawProps(),
				d_dispFilter,
				sectionBox
			);
		
		d_exClipDispMan = new GeomDisplayMgr(domain, mv,
				GeomDisplayMgr.newSceneMap(exClipScene),
				mv.getDrawProps(),
				d_dispFilter,
				cameraState
			);
		
		ObjFilter<IPyroGeomSrc> labelFilter =
				new ObjFilter<>(IPyroGeomSrc.class,
					new TypeFilter(new Class[]{ IDevice.class, HvacNode.class, HvacDuct.class }),
					HvacDevice.class, DryPipe.class
				);
		// Labels are drawn into the main scene, and the label manager is handed the main and patch
		// geometry managers.
		d_labelMan = new LabelMgr(domain, mv, d_scene, d_dispFilter, labelFilter, d_geomDispMan, d_patchDispMan);
		
		List<IPyroDisplayMgr<?>> managers = new ArrayList<>();
		managers.addAll(Arrays.<IPyroDisplayMgr<?>>asList(
			d_gridDispMan,
			d_floorDispMan,
			d_geomDispMan,
			d_patchDispMan,
			d_clipDispMan,
			d_exClipDispMan,
			d_labelMan
		));
		// The array built here is what all later fan-out loops iterate.
		d_allManagers = (IPyroDisplayMgr<?>[]) theUtil.toArray(managers, IPyroDisplayMgr.class);
	}
	
	public void updateMode(ModelView.IViewMode mode){
		if(mode instanceof ModelView.ViewMode2D){
			// In 2D the floor moves to the background scene and the grid to its own grid scene.
			// Otherwise the floor goes to the patch scene and the grid to the main scene.
			d_floorDispMan.setScene(FloorDisplayManager.newSceneMap(d_backgroundScene));
			d_gridDispMan.setScene(GridDisplayManager.newSceneMap(d_gridScene));
		} else {
			d_floorDispMan.setScene(FloorDisplayManager.newSceneMap(d_patchScene));
			d_gridDispMan.setScene(GridDisplayManager.newSceneMap(d_scene));
		}
	}

	@Override
	public ObjFilter<Object> getObjFilter(){ return new ObjFilter<>(Object.class, Filters.acceptAll()); }

	@Override
	public void removeAll(){
		// Materials are dropped before the managers clear their displays. addAll does the reverse,
		// registering materials before any manager adds displays.
		d_mv.getNativeDrawProps().removeAllMats(d_domain);
		for(IPyroDisplayMgr<?> disp : getDispManagers()){
			disp.removeAll();
		}
	}

	@Override
	public void addAll(){
		d_mv.getNativeDrawProps().addAllMats(d_domain);
		for(IPyroDisplayMgr<?> disp : getDispManagers()){
			disp.addAll();
		}
	}

	@Override
	public void processEvents(Events events, EventResult result){
		// Native draw props see the events before any manager does.
		d_mv.getNativeDrawProps().update(events);
		for(IPyroDisplayMgr<?> disp : getDispManagers()){
			disp.processEvents(events, result);
		}
	}

	
	@Override
	public void updateClipping(ClippingManager clip){
		for(IPyroDisplayMgr<?> disp : getDispManagers()){
			disp.updateClipping(clip);
		}
	}
	
	public IPyroDisplayMgr<?>[] getDispManagers(){
		return d_allManagers;
	}
	
	public void add(Object... objs){
		add(Arrays.asList(objs));
	}
	
	/**
	 * An object accepted by several managers is added by each of them, in construction order.
	 */
	public void add(Collection<?> objs){
		for(IPyroDisplayMgr<?> disp : d_allManagers){
			disp.addDisplays(theUtil.filter(objs, disp.getObjFilter().toArbitraryPredicate()));
		}
	}
	
	public void remove(Object... objs){
		remove(Arrays.asList(objs));
	}
	
	public void remove(Collection<?> objs){
		// Runs in reverse, so labels are removed before the geometry managers and the grid manager
		// goes last.
		for(int i = d_allManagers.length-1; i >= 0; i--){
			IPyroDisplayMgr<?> disp = d_allManagers[i];
			disp.removeDisplays(theUtil.filter(objs, disp.getObjFilter().toArbitraryPredicate()));
		}
	}
	
	@Override
	public void removeFromScene(Collection<?> objs){
		for(int i = d_allManagers.length-1; i >= 0; i--){
			IPyroDisplayMgr<?> disp = d_allManagers[i];
			disp.removeFromScene(theUtil.filter(objs, disp.getObjFilter().toArbitraryPredicate()));
		}
	}
	
	@Override
	public void addToScene(Collection<?> objs){
		for(IPyroDisplayMgr<?> disp : d_allManagers){
			disp.addToScene(theUtil.filter(objs, disp.getObjFilter().toArbitraryPredicate()));
		}
	}
	
	public Collection<IDisplayable> getDisplayObjs(Object... objs){ return getDisplayObjs(Arrays.asList(objs)); }
	public Collection<IDisplayable> getDisplayObjs(Collection<?> objs){
		List<IDisplayable> displayObjs = new ArrayList<>(objs.size());
		// Render targets form the outer loop, so the result is grouped by target: all NORMAL
		// pieces of every object come first, then the next target.
		for(RenderTarget t : RenderTarget.values())
			for(Object obj : objs){
				IPyroDisplay disp = getDisplay(obj);
				if(disp != null) disp.getDisplayObjs(t, displayObjs);
			}
		return displayObjs;
	}
	
	@Override
	public IPyroDisplay getDisplay(Object obj){
		// Returns the first manager's display that is not null, so earlier managers win when
		// several know the object. Returns null when none does.
		for(IPyroDisplayMgr<?> d_disp : d_allManagers){
			final IPyroDisplay disp = d_disp.getDisplay(obj);
			if(disp != null) return disp;
		}
		return null;
	}
	
	public void updateDisplays(Object... objs){ updateDisplays(Arrays.asList(objs)); }
	@Override
	public void updateDisplays(Collection<?> objs){
		for(IPyroDisplayMgr<?> disp : d_allManagers){
			disp.updateDisplays(theUtil.filter(objs, disp.getObjFilter().toArbitraryPredicate()));
		}
	}

	@Override
	public Function<RenderTarget, Optional<ModelScene>> getScenes(){
		// Only NORMAL has a scene here. Other targets are left to the sub-managers' own scene
		// maps.
		return t -> {
				switch(t){
				case NORMAL: return Optional.of(d_scene);
				default: return Optional.empty();
				}
			};
	}
	
	private IPyroDisplayMgr<?> getFirstMgr(Object obj){
		for(IPyroDisplayMgr<?> disp : d_allManagers){
			// Returns null when no filter accepts the object.
			if(disp.getObjFilter().toArbitraryPredicate().test(obj)) return disp;
		}
		return null;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void addDisplays(Collection<? extends Object> objs) {
		// Unlike add(Collection), each object reaches at most one manager, the first that accepts
		// it. Objects no filter accepts are skipped without error.
		for(Object obj : objs){
			final IPyroDisplayMgr disp = getFirstMgr(obj);
			if(disp != null) disp.addDisplays(Arrays.asList(obj));
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void removeDisplays(Collection<? extends Object> objs) {
		for(Object obj : objs){
			final IPyroDisplayMgr disp = getFirstMgr(obj);
			if(disp != null) disp.removeDisplays(Arrays.asList(obj));
		}
	}

	@Override
	public void updateAll() {
		for(IPyroDisplayMgr<?> disp : getDispManagers()){
			disp.updateAll();
		}
	}

	@Override
	public void setTransform(Matrix4d trans) {
		for(IPyroDisplayMgr<?> disp : getDispManagers()){
			disp.setTransform(trans);
		}
	}
}
