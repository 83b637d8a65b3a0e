package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.vecmath.Matrix4d;

import eltabex.EltaBexSelectionModel;
import eltabex.PyroMod;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.view.AViewGeomProp;
import eltabex.mv.ModelView;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * The common work of the display managers: a display for each object of
 * their kind, made of renderer objects per render target, kept in the
 * scenes while the display filter shows the object (and the clipping
 * doesn't cut it all away), and made again as the model changes.
 */
abstract class ADisplayMgr<T> implements IPyroDisplayMgr<T> {
	protected final PyroMod d_domain;
	protected final ModelView d_mv;
	protected final DisplayFilter d_filter;
	private final ObjFilter<T> d_objFilter;
	private Function<RenderTarget, Optional<ModelScene>> d_scenes;
	/**
	 * Keyed by identity, in the order displays were made; getDisplayed returns the keys in this
	 * order.
	 */
	private final Map<Object, Display> d_displays = new LinkedIdentityHashMap<Object, Display>();
	private ClippingManager d_clip = null;
	private Matrix4d d_xform = null;

	protected ADisplayMgr(PyroMod domain, ModelView mv, DisplayFilter filter, ObjFilter<T> objFilter,
			Function<RenderTarget, Optional<ModelScene>> scenes) {
		d_domain = domain;
		d_mv = mv;
		d_filter = filter;
		d_objFilter = objFilter;
		d_scenes = scenes;
	}

	/** The scene as the NORMAL target's; the other targets have none. */
	public static Function<RenderTarget, Optional<ModelScene>> newSceneMap(ModelScene scene) {
		// A null scene gives no scene for NORMAL as well, so no parts are ever put in any scene.
		return t -> t == RenderTarget.NORMAL ? Optional.ofNullable(scene) : Optional.empty();
	}

	/** All the model's objects that this manager may display (before its object filter). */
	protected abstract Collection<?> getSources();

	/** Adds the renderer objects that show the object in the target's scene (none: nothing). */
	protected abstract void makeParts(T obj, RenderTarget target, List<IDisplayable> out);

	/** Whether the object's display is to be in its scenes now. */
	protected boolean isShown(T obj) {
		return d_filter.isShown(obj) && !isClippedAway(obj);
	}

	/** Whether the clipping cuts away all of the object (a saved view's own camera and box never are). */
	protected boolean isClippedAway(Object obj) {
		// With no clipping, a saved view's props and objects that are not geometry sources are
		// never cut away.
		if (d_clip == null || obj instanceof AViewGeomProp || !(obj instanceof IPyroGeomSrc))
			return false;
		IPyroGeomSrc src = (IPyroGeomSrc) obj;
		// An object whose geometry is null counts as not cut away.
		return src.getGeom() != null && d_clip.isClippedAway(src.getBounds());
	}

	/** The clipping in force, or null. */
	protected ClippingManager getClipping() {
		return d_clip;
	}

	/** The display of one object. */
	protected final class Display implements IPyroDisplay {
		private final T d_obj;
		private final Map<RenderTarget, List<IDisplayable>> d_parts = new EnumMap<RenderTarget, List<IDisplayable>>(
				RenderTarget.class);
		private boolean d_inScene = false;
		/** Whether it was taken out of its scenes for now (removeFromScene). */
		private boolean d_withheld = false;

		Display(T obj) {
			d_obj = obj;
		}

		@Override
		public Object getObject() {
			return d_obj;
		}

		@Override
		public void getDisplayObjs(RenderTarget target, Collection<IDisplayable> out) {
			List<IDisplayable> parts = d_parts.get(target);
			if (parts != null)
				out.addAll(parts);
		}

		@Override
		public boolean isShown() {
			return d_inScene;
		}

		/** Makes the renderer objects (again), in the scenes if shown. */
		void make() {
			// The old parts must leave the scenes before they are cleared; otherwise they would
			// stay drawn with nothing left to remove them.
			putInScenes(false);
			d_parts.clear();
			for (RenderTarget t : RenderTarget.values()) {
				List<IDisplayable> parts = new ArrayList<IDisplayable>();
				makeParts(d_obj, t, parts);
				// Targets with no parts get no entry, so getDisplayObjs adds nothing for them.
				if (!parts.isEmpty())
					d_parts.put(t, parts);
			}
			// New parts start unselected, so the selection is applied again after each make.
			setSelected(isSelected(d_obj));
			refresh();
		}

		/** Puts the display in its scenes or takes it out, as its object is shown or not. */
		void refresh() {
			// A withheld display stays out of its scenes even while the filter shows its object.
			putInScenes(!d_withheld && ADisplayMgr.this.isShown(d_obj));
		}

		void withhold(boolean withheld) {
			d_withheld = withheld;
			refresh();
		}

		void putInScenes(boolean in) {
			// This guard keeps the same parts from being added to a scene twice or removed when
			// absent.
			if (in == d_inScene)
				return;
			for (Map.Entry<RenderTarget, List<IDisplayable>> e : d_parts.entrySet()) {
				Optional<ModelScene> scene = d_scenes.apply(e.getKey());
				if (scene.isPresent()) {
					if (in)
						scene.get().addObjects(e.getValue());
					else
						scene.get().removeObjects(e.getValue());
				}
			}
			d_inScene = in;
		}

		void setSelected(boolean selected) {
			for (List<IDisplayable> parts : d_parts.values())
				for (IDisplayable part : parts)
					if (part instanceof GeomDisplay)
						((GeomDisplay) part).setSelected(selected);
		}
	}

	/** Whether the user selected the object, or a group holding it. */
	private boolean isSelected(Object obj) {
		EltaBexSelectionModel sel = d_domain.getSelectionModel();
		// Walks up the parents, stopping at a null parent or at one that is not an IPyroObject.
		for (Object o = obj; o != null; o = o instanceof IPyroObject ? ((IPyroObject) o).getParent() : null)
			if (sel.isSelected(o))
				return true;
		return false;
	}

	@Override
	public ObjFilter<T> getObjFilter() {
		return d_objFilter;
	}

	@Override
	public IPyroDisplay getDisplay(Object obj) {
		return d_displays.get(obj);
	}

	/** The objects displayed, in the order their displays were made. */
	protected Collection<Object> getDisplayed() {
		return Collections.unmodifiableSet(d_displays.keySet());
	}

	/** Puts the object's display in its scenes or takes it out, as the object is shown now or not. */
	protected void refresh(Object obj) {
		Display disp = d_displays.get(obj);
		if (disp != null)
			disp.refresh();
	}

	@Override
	public void addAll() {
		addDisplays(getSources());
	}

	@Override
	public void removeAll() {
		// Iterates over a copy because removeDisplays removes entries from the map.
		removeDisplays(new ArrayList<Object>(d_displays.keySet()));
	}

	@Override
	public void addDisplays(Collection<?> objs) {
		for (Object obj : objs) {
			// Objects rejected by the filter, or already displayed, are skipped; an object listed
			// twice gets one display.
			if (!d_objFilter.test(obj) || d_displays.containsKey(obj))
				continue;
			Display disp = new Display(d_objFilter.getType().cast(obj));
			d_displays.put(obj, disp);
			disp.make();
		}
	}

	@Override
	public void removeDisplays(Collection<?> objs) {
		for (Object obj : objs) {
			// Objects with no display are ignored.
			Display disp = d_displays.remove(obj);
			if (disp != null)
				disp.putInScenes(false);
		}
	}

	@Override
	public void addToScene(Collection<?> objs) {
		for (Object obj : objs) {
			Display disp = d_displays.get(obj);
			if (disp != null)
				disp.withhold(false);
		}
	}

	@Override
	public void removeFromScene(Collection<?> objs) {
		for (Object obj : objs) {
			Display disp = d_displays.get(obj);
			if (disp != null)
				disp.withhold(true);
		}
	}

	@Override
	public void updateDisplays(Collection<?> objs) {
		for (Object obj : objs) {
			Display disp = d_displays.get(obj);
			if (disp != null)
				disp.make();
		}
	}

	@Override
	public void updateAll() {
		// Identity set, matching the identity keys of the displays.
		Set<Object> sources = new IdentityHashSet<Object>();
		for (Object obj : getSources())
			if (d_objFilter.test(obj))
				sources.add(obj);
		List<Object> gone = new ArrayList<Object>();
		for (Object obj : d_displays.keySet())
			if (!sources.contains(obj))
				gone.add(obj);
		// Displays whose objects are gone are removed first; the rest are remade; then addDisplays
		// makes displays only for sources not yet displayed.
		removeDisplays(gone);
		for (Display disp : new ArrayList<Display>(d_displays.values()))
			disp.make();
		addDisplays(sources);
	}

	@Override
	public void processEvents(Events events, EventResult result) {
		final Set<Object> added = new IdentityHashSet<Object>(), removed = new IdentityHashSet<Object>(),
				changed = new IdentityHashSet<Object>();
		final boolean[] all = { false }, selection = { false };
		// An event that is both added and removed counts as added; any other event on an object
		// counts as a change.
		events.forEachChange((src, codes) -> {
			if (src instanceof EltaBexSelectionModel) {
				selection[0] = true;
			} else if (src == d_domain) {
				// the model as a whole: whether holes cut, or all of it
				all[0] |= codes.contains(PyroMod.EVT_VISIBILITY_CHANGED) || codes.contains(PyroMod.EVT_MODEL_CHANGED);
			} else if (codes.contains(EventChannel.EVT_ADDED)) {
				// An added or removed group brings in everything it holds.
				addDeep(added, src);
			} else if (codes.contains(EventChannel.EVT_REMOVED)) {
				addDeep(removed, src);
			} else {
				changed.add(src);
			}
		});
		// A material or hole among the changes alters other objects' looks, so every display is
		// remade.
		for (Set<Object> objs : Arrays.asList(added, removed, changed))
			for (Object obj : objs)
				all[0] |= affectsOthers(obj);

		if (all[0]) {
			removeDisplays(removed);
			updateAll();
			result.boundsChanged();
		} else {
			// Removing objects that had no display leaves the bounds unchanged.
			if (hasAny(removed)) {
				removeDisplays(removed);
				result.boundsChanged();
			}
			// The bounds count as changed only if an added object actually got a display.
			int before = d_displays.size();
			addDisplays(added);
			if (d_displays.size() != before)
				result.boundsChanged();
			if (hasAny(changed)) {
				updateDisplays(changed);
				result.boundsChanged();
			}
		}
		// Handled after the other changes, so displays made in this batch also follow the
		// selection.
		if (selection[0])
			selectionChanged(result);
	}

	/** Whether one of the objects has a display. */
	private boolean hasAny(Collection<Object> objs) {
		for (Object obj : objs)
			if (d_displays.containsKey(obj))
				return true;
		return false;
	}

	/** The object and, for a group, all it holds. */
	private static void addDeep(Set<Object> out, Object obj) {
		out.add(obj);
		if (obj instanceof IPyroObject)
			for (IPyroObject m : ((IPyroObject) obj).getMembers())
				addDeep(out, m);
	}

	/**
	 * Whether a change of the object changes how other objects look: a
	 * material (the colours of the faces), a hole (the obstructions it cuts).
	 */
	protected boolean affectsOthers(Object obj) {
		return obj instanceof IMaterial || obj instanceof IHole;
	}

	/** The user selected other objects: the displays show which are selected. */
	protected void selectionChanged(EventResult result) {
		for (Display disp : d_displays.values())
			disp.setSelected(isSelected(disp.d_obj));
		result.repaint();
	}

	@Override
	public void updateClipping(ClippingManager clip) {
		d_clip = clip;
		// Whether a display is shown and whether it has caps both depend on the clipping, so every
		// display is remade.
		for (Display disp : new ArrayList<Display>(d_displays.values()))
			disp.make();
	}

	@Override
	public Function<RenderTarget, Optional<ModelScene>> getScenes() {
		return d_scenes;
	}

	/** Moves the displays to other scenes. */
	public void setScene(Function<RenderTarget, Optional<ModelScene>> scenes) {
		// Displays that are shown leave the old scenes and go into the new ones; hidden or
		// withheld displays stay out of both.
		List<Display> shown = new ArrayList<Display>();
		for (Display disp : d_displays.values()) {
			if (disp.d_inScene) {
				disp.putInScenes(false);
				shown.add(disp);
			}
		}
		d_scenes = scenes;
		// The new scenes take the current transform before the displays enter them.
		applyTransform();
		for (Display disp : shown)
			disp.putInScenes(true);
	}

	@Override
	public void setTransform(Matrix4d trans) {
		// Stores a copy, so later changes to the caller's matrix do not move the scenes; null
		// clears the transform.
		d_xform = trans == null ? null : new Matrix4d(trans);
		applyTransform();
	}

	private void applyTransform() {
		for (RenderTarget t : RenderTarget.values())
			d_scenes.apply(t).ifPresent(s -> s.setTransform(d_xform));
	}
}
