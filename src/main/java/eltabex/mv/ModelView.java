package eltabex.mv;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeListener;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.view.AViewGeomProp;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.ViewMode;
import eltabex.mv.displays.ClippingManager;
import eltabex.mv.displays.DisplayFilter;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.displays.EventResult;
import eltabex.mv.displays.FloorDisplayManager;
import eltabex.mv.displays.IPyroDisplay;
import eltabex.mv.displays.LabelMgr;
import eltabex.mv.snappers.ISnapper;
import eltabex.mv.snappers.OriginSnapper;
import eltabex.mv.snappers.SnapToGrid;
import eltabex.mv.tools.MeasureTool;
import eltabex.mv.tools.NavigateTool;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.scene3d.nativebuffered.BasicRenderer;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The model view of the main frame: the open model seen through a camera,
 * flat from above (2D) or in perspective (3D). Its displays follow the
 * model's changes and the selection; what is shown follows the display
 * filter (View > Show) and the clipping of a saved view's section box. The
 * user moves the camera, selects objects (and learns their surface by
 * resting the pointer on them) and picks points, snapped to a grid and the
 * origin, with its tools. The camera can be saved as a view of the model and
 * restored from it.
 * <p>
 * The 3D renderer is a stand-in that draws nothing: the view draws, in its
 * place, the outlines of the boxes of the objects shown.
 */
public class ModelView extends JPanel implements IEventObserver {
	private static final long serialVersionUID = 1L;

	/** The snap grid's spacing until the user sets one (m). */
	private static final double DEFAULT_SNAP_SPACING = 0.5;

	/** How the camera looks at the model. */
	public interface IViewMode {
		/** The name of the mode in the View menu. */
		String getName();

		/** A camera of the mode that sees all of the bounds on a surface of the size. */
		Camera newCamera(AABox bounds, int width, int height);
	}

	/** From above, without perspective: a plan of the model. */
	public static final class ViewMode2D implements IViewMode {
		private ViewMode2D() {
		}

		@Override
		public String getName() {
			return Intl.intl("2D View");
		}

		@Override
		public Camera newCamera(AABox bounds, int width, int height) {
			// These values only make the camera. The reset below aims it down -z with y up and
			// fits it to the bounds.
			OrthoCamera cam = new OrthoCamera(new Point3d(0, 0, 1), new Point3d(), new Vector3d(0, 1, 0), 0.1, 1000, 10);
			cam.reset(new Vector3d(0, 1, 0), new Vector3d(0, 0, -1), bounds, width, height);
			return cam;
		}
	}

	/** In perspective, from above a front corner, z up. */
	public static final class ViewMode3D implements IViewMode {
		private ViewMode3D() {
		}

		@Override
		public String getName() {
			return Intl.intl("3D View");
		}

		@Override
		public Camera newCamera(AABox bounds, int width, int height) {
			PerspectiveCamera cam = new PerspectiveCamera(new Point3d(0, 0, 1), new Point3d(), new Vector3d(0, 0, 1),
					0.1, 1000, Math.toRadians(45));
			// The camera looks along (1, 1.5, -1): down, toward +x and +y, so it stands at the low
			// x and y corner, above the model.
			cam.reset(new Vector3d(0, 0, 1), new Vector3d(1, 1.5, -1), bounds, width, height);
			return cam;
		}
	}

	public static final IViewMode MODE_2D = new ViewMode2D(), MODE_3D = new ViewMode3D();

	private final PyroMod d_domain;
	private final PyroNativeProps d_nprops = new PyroNativeProps();
	private final PyroDrawProps d_dprops = new PyroDrawProps(d_nprops);
	private final ModelScene d_scene = new ModelScene(), d_capsScene = new ModelScene(),
			d_patchScene = new ModelScene(), d_backgroundScene = new ModelScene(), d_gridScene = new ModelScene(),
			d_clipScene = new ModelScene(), d_exClipScene = new ModelScene();
	private final View d_view;
	private final BasicRenderer d_renderer;
	private final DisplayManager d_dispMgr;
	private final Picker d_picker = new Picker(this);
	private final SnapToGrid d_snapGrid;
	private final OriginSnapper d_originSnapper = new OriginSnapper();
	private final Canvas d_canvas = new Canvas();
	private final ToolManager d_tools;
	private final NavigateTool d_navTool;
	private final MeasureTool d_measureTool;
	private final ChangeListener d_filterListener;

	/**
	 * The view opens in 3D.
	 */
	private IViewMode d_mode = MODE_3D;
	private ClippingManager d_clip = null;
	/** Whether the user moved the camera: the camera no longer follows the model's bounds. */
	private boolean d_cameraMoved = false;

	public ModelView(PyroMod domain) {
		super(new BorderLayout());
		d_domain = domain;

		// The 1x1 size holds until the canvas is first laid out, and sizeChanged then gives the
		// real one.
		d_view = new View(d_mode.newCamera(defaultBounds(), 1, 1));
		d_renderer = new BasicRenderer(d_view.getCamera(), d_backgroundScene, d_gridScene, d_scene, d_patchScene,
				d_capsScene, d_clipScene, d_exClipScene);
		d_dispMgr = new DisplayManager(domain, this, d_scene, d_capsScene, d_patchScene, d_backgroundScene,
				d_gridScene, d_clipScene, d_exClipScene);
		// The mode is set before the displays are added, so they are made for it.
		d_dispMgr.updateMode(d_mode);
		d_dispMgr.addAll();
		d_snapGrid = new SnapToGrid(d_view, DEFAULT_SNAP_SPACING);

		d_tools = new ToolManager(d_canvas);
		d_navTool = new NavigateTool(this);
		d_measureTool = new MeasureTool(this);
		d_tools.addTool(d_navTool, Intl.intl("Navigate"),
				Intl.intl("Turn, move and zoom the camera; select objects; rest on an object to see its surface"), null);
		d_tools.addTool(d_measureTool, Intl.intl("Measure"),
				Intl.intl("Pick points, snapped to the grid and the origin, and see the distance between them"), null);
		d_tools.setCurrentTool(d_navTool);

		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		bar.add(d_tools.getToolbarButton(d_navTool));
		bar.add(d_tools.getToolbarButton(d_measureTool));
		bar.addSeparator();
		JButton reset = new JButton(Intl.intl("Reset View"));
		reset.addActionListener(e -> resetView());
		bar.add(reset);
		add(bar, BorderLayout.NORTH);
		add(d_canvas, BorderLayout.CENTER);

		d_canvas.setFocusable(true);
		d_canvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A press gives the canvas focus, so the tools' key events reach it.
				d_canvas.requestFocusInWindow();
			}
		});

		d_filterListener = e -> {
			d_dispMgr.updateAll();
			// A change of filter changes what is shown. The camera is refitted unless the user
			// moved it.
			if (!d_cameraMoved)
				resetCamera();
			repaint();
		};
		getDisplayFilter().addChangeListener(d_filterListener);
		domain.getEvents().addObserver(this);
		resetCamera();
	}

	/** The canvas has a new size: so has the camera's view, which looks at the model anew unless the user moved it. */
	private void sizeChanged(int width, int height) {
		d_view.setSize(width, height);
		// A camera the user moved keeps its place, and only its drawing is redone.
		if (!d_cameraMoved)
			resetCamera();
		else
			repaint();
	}

	/** Stops following the model and drops the displays. */
	public void dispose() {
		// This undoes what the constructor added. Without it the model and the filter keep calling
		// a disposed view.
		d_domain.getEvents().deleteObserver(this);
		getDisplayFilter().removeChangeListener(d_filterListener);
		d_tools.setCurrentTool(null);
		d_navTool.dispose();
		d_dispMgr.removeAll();
	}

	public PyroMod getDomain() {
		return d_domain;
	}

	/** How the model's objects are drawn. */
	public PyroDrawProps getDrawProps() {
		return d_dprops;
	}

	/** The renderer's materials of the model's materials. */
	public PyroNativeProps getNativeDrawProps() {
		return d_nprops;
	}

	public DisplayManager getDisplayManager() {
		return d_dispMgr;
	}

	/** Which objects are shown (View > Show). */
	public DisplayFilter getDisplayFilter() {
		return d_dispMgr.d_dispFilter;
	}

	/** The camera and the surface it fills. */
	public View getView() {
		return d_view;
	}

	public Picker getPicker() {
		return d_picker;
	}

	/** Where the model is drawn: the target of the tools' mouse and key events. */
	public JComponent getCanvas() {
		return d_canvas;
	}

	public ToolManager getToolManager() {
		return d_tools;
	}

	public NavigateTool getNavigateTool() {
		return d_navTool;
	}

	public MeasureTool getMeasureTool() {
		return d_measureTool;
	}

	@Override
	public void update(Events events) {
		EventResult result = new EventResult();
		d_dispMgr.processEvents(events, result);
		// resetCamera repaints itself. Changed bounds under a moved camera repaint only when the
		// result asks for it.
		if (result.areBoundsChanged() && !d_cameraMoved)
			resetCamera();
		else if (result.needsRepaint())
			repaint();
	}

	// ---- what is shown

	/**
	 * The model's objects with a geometry that are shown (and the camera and
	 * section box of the saved views selected).
	 */
	public List<IPyroGeomSrc> getShownObjects() {
		List<Object> candidates = new ArrayList<Object>();
		// Only Composite members of the model are searched for objects with a geometry.
		for (IPyroObject root : d_domain.getMembers())
			if (root instanceof Composite)
				candidates.addAll(((Composite<?>) root).flatten(IPyroGeomSrc.class));
		for (eltabex.domain.view.View view : d_domain.getSelectionModel().flatten(eltabex.domain.view.View.class))
			candidates.addAll(Arrays.asList(view.get(eltabex.domain.view.View.PROP_CAMERA),
					view.get(eltabex.domain.view.View.PROP_SECTION_BOX)));
		List<IPyroGeomSrc> ret = new ArrayList<IPyroGeomSrc>();
		for (Object obj : candidates) {
			IPyroDisplay disp = obj == null ? null : d_dispMgr.getDisplay(obj);
			if (disp != null && disp.isShown())
				ret.add((IPyroGeomSrc) obj);
		}
		return ret;
	}

	/** The box around the model's objects shown (a saved view's camera and box left out); a default one when none are. */
	public AABox getShownBounds() {
		AABox bounds = new AABox();
		for (IPyroGeomSrc obj : getShownObjects())
			if (!(obj instanceof AViewGeomProp) && obj.getGeom() != null)
				bounds.add(obj.getBounds());
		// An empty box has its minimum above its maximum, so nothing shown gives the default box.
		if (bounds.getMinX() > bounds.getMaxX())
			return defaultBounds();
		bounds.ensureValidSize(10, 0.1);
		return bounds;
	}

	/** What the camera looks at in an empty model: 10 m around the origin, 3 m high. */
	private static AABox defaultBounds() {
		return new AABox(-5, -5, 0, 5, 5, 3);
	}

	// ---- the camera

	public IViewMode getViewMode() {
		return d_mode;
	}

	/** Looks at the model in the mode, the camera fitted to what is shown. */
	public void setViewMode(IViewMode mode) {
		d_mode = mode;
		d_dispMgr.updateMode(mode);
		resetCamera();
	}

	/** The camera looks at all that is shown, as the mode does at first. */
	public void resetCamera() {
		setCamera(d_mode.newCamera(getShownBounds(), d_view.getWidth(), d_view.getHeight()));
		// After a reset the camera follows the model again.
		d_cameraMoved = false;
		repaint();
	}

	/** View > Reset View: the whole model (no section box) fitted in the camera. */
	public void resetView() {
		setClipping(null);
		resetCamera();
	}

	private void setCamera(Camera cam) {
		d_view.setCamera(cam);
		d_renderer.setCamera(cam);
	}

	/** The user moved the camera: it stays where it is as the model changes. */
	private void cameraMoved() {
		d_cameraMoved = true;
		// The near and far planes are fitted to what is shown, so moving does not cut it off.
		d_view.getCamera().fitClipping(getShownBounds());
		repaint();
	}

	/** Moves the camera with the record's location, reference point and up vector (the rest kept). */
	private void moveCamera(Point3d loc, Point3d ref, Vector3d up) {
		Camera cam = d_view.getCamera();
		CameraRecord rec = cam.capture();
		// Zoom, zoom location, near, far and frustum are kept from the current camera.
		cam.apply(new CameraRecord(loc, ref, up, rec.zoom, rec.zoomLoc, rec.near, rec.far, rec.frustum));
		cameraMoved();
	}

	/**
	 * Turns the camera about what it looks at, as a drag of the pointer by
	 * the pixels turns it: across, about the vertical; up and down, toward
	 * and away from the vertical (never quite reaching it). In the 2D view
	 * the camera moves instead.
	 */
	public void orbit(int dx, int dy) {
		if (d_mode instanceof ViewMode2D) {
			pan(dx, dy);
			return;
		}
		Camera cam = d_view.getCamera();
		Point3d ref = cam.getReference();
		Vector3d back = new Vector3d();
		back.sub(cam.getPosition(), ref);
		double dist = back.length();
		// 0.01 rad per pixel: a drag of 100 px turns the camera about 57 degrees. A drag right
		// lowers the yaw.
		double yaw = Math.atan2(back.y, back.x) - dx * 0.01;
		// The clamp keeps asin within its domain when rounding puts z/dist just past 1.
		double pitch = Math.asin(Math.max(-1, Math.min(1, back.z / dist))) + dy * 0.01;
		double limit = Math.toRadians(89);
		// The pitch stays within 89 degrees. Straight up or down, the up vector (0,0,1) would lie
		// along the line of sight.
		pitch = Math.max(-limit, Math.min(limit, pitch));
		Point3d loc = new Point3d(ref.x + dist * Math.cos(pitch) * Math.cos(yaw),
				ref.y + dist * Math.cos(pitch) * Math.sin(yaw), ref.z + dist * Math.sin(pitch));
		moveCamera(loc, ref, new Vector3d(0, 0, 1));
	}

	/** Moves the camera across the view, as a drag of the pointer by the pixels moves what it looks at. */
	public void pan(int dx, int dy) {
		Camera cam = d_view.getCamera();
		Matrix3d frame = cam.getLocalTransformLHR();
		Vector3d right = new Vector3d(), up = new Vector3d();
		frame.getRow(0, right);
		frame.getRow(1, up);
		// This is the world size of one pixel at the reference point, so what is there follows the
		// pointer.
		double unit = d_view.getPixelSize(cam.getReference());
		Vector3d move = new Vector3d();
		// Screen x runs right and screen y down. Negating dx and keeping dy moves the camera
		// against the drag, so the model moves with it.
		move.scaleAdd(-dx * unit, right, move);
		move.scaleAdd(dy * unit, up, move);
		Point3d loc = cam.getPosition(), ref = cam.getReference();
		loc.add(move);
		ref.add(move);
		moveCamera(loc, ref, cam.getUpVector());
	}

	/** Zooms by the factor (more than 1: closer). */
	public void zoom(double factor) {
		Camera cam = d_view.getCamera();
		if (cam instanceof OrthoCamera) {
			((OrthoCamera) cam).setWorldHeight(((OrthoCamera) cam).getWorldHeight() / factor);
			cameraMoved();
		} else {
			Point3d ref = cam.getReference();
			Vector3d back = new Vector3d();
			back.sub(cam.getPosition(), ref);
			// In perspective the distance to the reference point is divided: 10 m with a factor of
			// 2 becomes 5 m.
			back.scale(1 / factor);
			Point3d loc = new Point3d(ref);
			loc.add(back);
			moveCamera(loc, ref, cam.getUpVector());
		}
	}

	// ---- saved views

	/** The camera as it is now, as a saved view keeps it. */
	public CameraState captureCamera() {
		return new CameraState(d_view.getCamera().capture());
	}

	/**
	 * View > Views > Save Current View: adds a view of the name to the
	 * model, with the camera as it is now and the section box in force.
	 */
	public eltabex.domain.view.View saveView(String name) {
		eltabex.domain.view.View view = new eltabex.domain.view.View(name);
		view.set(eltabex.domain.view.View.PROP_CAMERA, captureCamera());
		if (d_clip != null)
			view.set(eltabex.domain.view.View.PROP_SECTION_BOX, new SectionBox(new AABoxGeom(d_clip.getBox())));
		d_domain.getTaskManager().exec(new AddTask<eltabex.domain.view.View>(d_domain.getViews(), view),
				Intl.intl("Save View"));
		return view;
	}

	/**
	 * View > Views > (a view): the camera of the view is restored (in the
	 * mode it was saved in), and the model is clipped to its section box (or
	 * not, when it has none).
	 */
	public void applyView(eltabex.domain.view.View view) {
		CameraState state = view.get(eltabex.domain.view.View.PROP_CAMERA);
		if (state != null) {
			// Any mode but MV_2D restores the 3D view.
			IViewMode mode = state.getViewMode() == ViewMode.MV_2D ? MODE_2D : MODE_3D;
			if (mode != d_mode) {
				d_mode = mode;
				d_dispMgr.updateMode(mode);
			}
			// A camera of the saved mode is made first, so the record is applied to a camera of
			// the right type.
			Camera cam = mode.newCamera(getShownBounds(), d_view.getWidth(), d_view.getHeight());
			cam.apply(state.getCameraRecord());
			setCamera(cam);
			// A restored camera counts as moved: it stays put as the model changes.
			d_cameraMoved = true;
		}
		SectionBox box = view.get(eltabex.domain.view.View.PROP_SECTION_BOX);
		// A view without a section box removes any clipping in force.
		setClipping(box == null ? null : new ClippingManager(box.get().getBoundingBox(new AABox())));
		repaint();
	}

	/** The clipping in force (a section box), or null. */
	public ClippingManager getClipping() {
		return d_clip;
	}

	/** Clips the model to the region (null: shows all of it). */
	public void setClipping(ClippingManager clip) {
		d_clip = clip;
		d_dprops.setClippingManager(clip);
		d_dispMgr.updateClipping(clip);
		// Only these four scenes are culled by the section box.
		for (ModelScene scene : new ModelScene[] { d_scene, d_patchScene, d_backgroundScene, d_gridScene }) {
			scene.removeAllCullBoxes();
			if (clip != null)
				scene.addCullBox(clip.getHull());
		}
		repaint();
	}

	// ---- snapping

	/** What picked points snap to: the grid of snap points and the origin. */
	public List<ISnapper> getSnappers() {
		return Arrays.<ISnapper> asList(d_snapGrid, d_originSnapper);
	}

	/** The distance between the points of the snap grid (m). */
	public double getSnapSpacing() {
		return d_snapGrid.getSpacing();
	}

	/** View > Snap to Grid: the distance between the points of the snap grid (m, more than 0). */
	public void setSnapSpacing(double spacing) {
		// The negated test rejects NaN as well as zero and negative spacings.
		if (!(spacing > 0))
			throw new IllegalArgumentException("snap spacing " + spacing);
		d_snapGrid.setSpacing(spacing);
		d_snapGrid.setModified(true);
		repaint();
	}

	/** Shows the snappers (while points are picked) or hides them. */
	public void showSnappers(boolean shown) {
		if (shown)
			d_scene.addObjects(d_snapGrid, d_originSnapper);
		else
			d_scene.removeObjects(d_snapGrid, d_originSnapper);
		repaint();
	}

	// ---- drawing

	/**
	 * Where the model is drawn. The stand-in renderer draws nothing, so the
	 * canvas draws the outlines of the boxes of the objects shown (those
	 * selected stand out), the meshes, the floors' images and the labels,
	 * and what the measure tool picked.
	 */
	private final class Canvas extends JComponent {
		private static final long serialVersionUID = 1L;

		/** The camera's view takes the canvas's size as soon as it is given (as the view lays out). */
		@Override
		public void setBounds(int x, int y, int width, int height) {
			// The sizes are compared before super.setBounds, after which they would always match.
			boolean resized = width != getWidth() || height != getHeight();
			super.setBounds(x, y, width, height);
			if (resized)
				sizeChanged(width, height);
		}

		private final Color BACKGROUND = new Color(235, 238, 242), OBJECT = new Color(90, 90, 100),
				MESH = new Color(120, 160, 120), SELECTED = new Color(230, 120, 0), MEASURE = new Color(200, 0, 60);

		@Override
		protected void paintComponent(Graphics g0) {
			// A copy, disposed in finally, so the hints and strokes set here do not reach Swing's
			// own graphics.
			Graphics2D g = (Graphics2D) g0.create();
			try {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setColor(BACKGROUND);
				g.fillRect(0, 0, getWidth(), getHeight());

				for (Floor floor : d_domain.getFloorManager().flatten()) {
					IPyroDisplay disp = d_dispMgr.getDisplay(floor);
					Point3d[] corners = FloorDisplayManager.getImageCorners(floor);
					// A floor is outlined only when shown and when it has image corners.
					if (disp != null && disp.isShown() && corners != null) {
						g.setColor(Color.LIGHT_GRAY);
						drawLoop(g, corners);
					}
				}
				for (IPyroGeomSrc obj : getShownObjects()) {
					if (obj.getGeom() == null)
						continue;
					boolean selected = isSelected(obj);
					g.setColor(selected ? SELECTED : obj instanceof Grid ? MESH : OBJECT);
					g.setStroke(new BasicStroke(selected ? 2f : 1f));
					drawBox(g, obj.getBounds());
				}
				if (getDisplayFilter().areLabelsShown()) {
					g.setColor(Color.BLACK);
					for (IPyroGeomSrc obj : getShownObjects()) {
						IPyroDisplay label = d_dispMgr.d_labelMan.getDisplay(obj);
						// A label is drawn only when its display is shown and the centre projects.
						Point3d at = label != null && label.isShown() ? d_view.project(obj.getBounds().getCenter())
								: null;
						if (at != null)
							g.drawString(LabelMgr.getLabel(obj), (float) at.x + 4, (float) at.y - 4);
					}
				}
				if (d_tools.getCurrentTool() == d_measureTool)
					drawMeasure(g);
				g.setColor(Color.DARK_GRAY);
				g.drawString(d_mode.getName(), 6, getHeight() - 6);
			} finally {
				g.dispose();
			}
		}

		private boolean isSelected(Object obj) {
			// An object counts as selected when it or any of its parents is.
			for (Object o = obj; o != null; o = o instanceof IPyroObject ? ((IPyroObject) o).getParent() : null)
				if (d_domain.getSelectionModel().isSelected(o))
					return true;
			return false;
		}

		private void drawLine(Graphics2D g, Point3d a, Point3d b) {
			Point3d pa = d_view.project(a), pb = d_view.project(b);
			// project gives null for a point it cannot place. That line is then skipped.
			if (pa != null && pb != null)
				g.draw(new Line2D.Double(pa.x, pa.y, pb.x, pb.y));
		}

		private void drawLoop(Graphics2D g, Point3d[] pts) {
			for (int i = 0; i < pts.length; i++)
				drawLine(g, pts[i], pts[(i + 1) % pts.length]);
		}

		private void drawBox(Graphics2D g, AABox box) {
			Point3d[] c = new Point3d[8];
			for (int i = 0; i < 8; i++) {
				c[i] = new Point3d();
				box.getCorner(i, c[i]);
			}
			Point3d min = box.getMin(), max = box.getMax();
			// A box with no size is drawn as a 6 px dot.
			if (min.distance(max) < 1e-9) {
				Point3d p = d_view.project(min);
				if (p != null)
					g.fillOval((int) p.x - 3, (int) p.y - 3, 6, 6);
				return;
			}
			// the corners differing in one coordinate make the edges
			for (int i = 0; i < 8; i++)
				for (int bit = 1; bit < 8; bit <<= 1)
					if ((i & bit) == 0)
						drawLine(g, c[i], c[i | bit]);
		}

		private void drawMeasure(Graphics2D g) {
			g.setColor(MEASURE);
			g.setStroke(new BasicStroke(1.5f));
			List<Point3d> picked = d_measureTool.getPickedPoints();
			// Consecutive picked points are joined. One point or none draws no line.
			for (int i = 0; i + 1 < picked.size(); i++)
				drawLine(g, picked.get(i), picked.get(i + 1));
			for (Point3d pt : picked)
				drawMark(g, pt);
			Point3d current = d_measureTool.getCurrentPoint();
			if (current != null)
				drawMark(g, current);
			String text = d_measureTool.getStatusText();
			if (text != null)
				g.drawString(text, 6, 16);
		}

		private void drawMark(Graphics2D g, Point3d pt) {
			Point3d p = d_view.project(pt);
			if (p != null)
				g.draw(new java.awt.geom.Ellipse2D.Double(p.x - 4, p.y - 4, 8, 8));
		}
	}
}
