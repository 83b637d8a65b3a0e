package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.view.AViewGeomProp;
import eltabex.domain.view.View;
import eltabex.mv.ModelView;
import eltabex.mv.PyroDrawProps;

import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;

/**
 * The displays of the model's objects that have a geometry (those the
 * manager is given to accept; the meshes have a manager of their own): each
 * is drawn as its display geometry, and, while the clipping cuts through a
 * solid, the caps that close it. A saved view's camera and section box are
 * displayed while the view is selected.
 */
public class GeomDisplayMgr extends ADisplayMgr<IPyroGeomSrc> {
	private final PyroDrawProps d_props;

	public GeomDisplayMgr(PyroMod domain, ModelView mv, Function<RenderTarget, Optional<ModelScene>> scenes,
			PyroDrawProps props, DisplayFilter filter, Predicate<Object> accept) {
		super(domain, mv, filter, new ObjFilter<IPyroGeomSrc>(IPyroGeomSrc.class, accept, Grid.class), scenes);
		d_props = props;
	}

	/** The objects with a geometry of all the model's groups, and the props of the saved views selected. */
	@Override
	protected Collection<?> getSources() {
		List<Object> ret = new ArrayList<Object>();
		// Only top-level members that are Composites contribute objects; other members are
		// ignored.
		for (IPyroObject root : d_domain.getMembers())
			if (root instanceof Composite)
				ret.addAll(((Composite<?>) root).flatten(IPyroGeomSrc.class));
		// View props are included only for views that are currently selected, so they come and go
		// with the selection.
		ret.addAll(getSelectedViewProps());
		return ret;
	}

	/** The cameras and section boxes of the saved views that are selected. */
	private List<AViewGeomProp<?>> getSelectedViewProps() {
		List<AViewGeomProp<?>> ret = new ArrayList<AViewGeomProp<?>>();
		for (View view : d_domain.getSelectionModel().flatten(View.class)) {
			if (view.get(View.PROP_CAMERA) != null)
				ret.add(view.get(View.PROP_CAMERA));
			if (view.get(View.PROP_SECTION_BOX) != null)
				ret.add(view.get(View.PROP_SECTION_BOX));
		}
		return ret;
	}

	@Override
	protected void makeParts(final IPyroGeomSrc obj, RenderTarget target, List<IDisplayable> out) {
		switch (target) {
		case NORMAL:
			// The display geometry is fetched through the draw props each time it is built.
			out.add(new GeomDisplay(d_props, p -> obj.getDisplayGeom(p)));
			break;
		case CLIP_CAPS:
			final ClippingManager clip = getClipping();
			// Caps are decided when the display is made, so a change of clipping needs a remake;
			// view props, null geometry and boxes the clipping does not cut get none.
			if (clip != null && !(obj instanceof AViewGeomProp) && obj.getGeom() != null
					&& clip.cuts(obj.getBounds()))
				out.add(new GeomDisplay(d_props,
						p -> GeomUtil.generateClipCaps(d_props, obj.getDisplayGeom(p), clip.getHull(), null, false, null)));
			break;
		}
	}

	/** The displays of the view props follow the views selected. */
	@Override
	protected void selectionChanged(EventResult result) {
		// Highlights are set first; then props of views no longer selected lose their displays,
		// and newly selected ones gain displays, since addDisplays skips those already present.
		super.selectionChanged(result);
		List<AViewGeomProp<?>> props = getSelectedViewProps();
		List<Object> gone = new ArrayList<Object>();
		for (Object obj : getDisplayed())
			if (obj instanceof AViewGeomProp && !props.contains(obj))
				gone.add(obj);
		removeDisplays(gone);
		addDisplays(props);
	}
}
