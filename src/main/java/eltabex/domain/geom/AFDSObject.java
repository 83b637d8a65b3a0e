package eltabex.domain.geom;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.signals.InPin;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * Base of the named FDS geometry objects: description, visibility,
 * evacuation role, face colours, the input pin that switches the object, and
 * the FDS parameters EltaBex doesn't edit.
 */
public abstract class AFDSObject extends NamedPyroObject
		implements FDSObject, ICustomFDSPropsContainer, IDirectDependent {
	private static final long serialVersionUID = 1L;

	private String d_desc = "";
	private boolean d_visible = true;
	private EvacProps d_evac = EvacProps.DEFAULT;
	/**
	 * Never empty. A single null entry means every face takes its surface's colour; setColors
	 * keeps this rule.
	 */
	private Color[] d_colors = { null };
	private InPin d_inputPin;
	private Map<String, CustomFDSProps> d_customProps = new HashMap<String, CustomFDSProps>();

	protected AFDSObject(String name) {
		super(name);
		d_inputPin = new InPin(this);
	}

	public String getDesc() {
		return d_desc;
	}

	public void setDesc(String desc) {
		// A null description is stored as the empty string, so getDesc never returns null.
		d_desc = desc == null ? "" : desc;
		changedEvt();
	}

	public boolean isVisible() {
		return d_visible;
	}

	public void setVisible(boolean visible) {
		// No event fires when nothing changes. A real change fires the visibility event rather
		// than the plain change event.
		if (visible == d_visible)
			return;
		d_visible = visible;
		changedEvt(eltabex.PyroMod.EVT_VISIBILITY_CHANGED);
	}

	public EvacProps getEvac() {
		return d_evac;
	}

	public void setEvac(EvacProps evac) {
		d_evac = evac;
		changedEvt();
	}

	public Color[] getColors() {
		// Returns a copy, so callers can't change the object's colours without going through
		// setColors.
		return d_colors.clone();
	}

	public void setColors(Color[] colors) {
		// An empty array becomes one null entry, so index 0 always exists for the display code and
		// subclasses.
		d_colors = colors.length == 0 ? new Color[] { null } : colors.clone();
		changedEvt();
	}

	public InPin getInputPin() {
		return d_inputPin;
	}

	/** Whether devices and controls may switch the object (FDS DEVC_ID/CTRL_ID). */
	public boolean isControllable() {
		return false;
	}

	/**
	 * The display properties of the object's faces: each face's colour, or its
	 * surface's where it has none.
	 */
	protected IPropsSrc getDisplayProps() {
		return getDisplayProps(false);
	}

	/**
	 * @param forInterDisplay for the display of the parts cut by holes: faces
	 *            without a colour of their own keep none
	 */
	private IPropsSrc getDisplayProps(boolean forInterDisplay) {
		Surface[] surfs = this instanceof ISurfObj ? ((ISurfObj) this).getSurfaces() : new Surface[] { null };
		// A one-entry array stands for every face, so n is the longer length. For example, 6
		// surfaces and 1 colour give 6 faces, each with its own surface and colour 0. Two arrays
		// both longer than one must have the same length.
		int n = Math.max(surfs.length, d_colors.length);
		PropsBuilder pb = new PropsBuilder();
		for (int i = 0; i < n; i++) {
			Surface s = surfs[surfs.length == 1 ? 0 : i];
			Color c = d_colors[d_colors.length == 1 ? 0 : i];
			// With forInterDisplay, uncoloured faces stay null here instead of taking their
			// surface's colour.
			if (c == null && !forInterDisplay)
				c = FDSUtil.resolveObstPropColor(c, s);
			// Gray is used only when a face has neither a colour nor a surface.
			pb.add(new thunderheadeng.scene3d.geom.IPrimProps.Face(c == null && s == null ? Color.GRAY : c, s, 0));
		}
		return pb.finalizeProps();
	}

	public CustomFDSProps getCustomFDSProps(String type) {
		CustomFDSProps p = d_customProps.get(type);
		// A type that was never set gives EMPTY rather than null.
		return p == null ? CustomFDSProps.EMPTY : p;
	}

	public void setCustomFDSProps(String type, CustomFDSProps props) {
		d_customProps.put(type, props);
		changedEvt();
	}

	@Override
	public Object clone() {
		AFDSObject copy = (AFDSObject) super.clone();
		// The copy gets its own colour array and its own input pin bound to the copy, so that
		// changing one object doesn't change the other.
		copy.d_colors = d_colors.clone();
		copy.d_inputPin = d_inputPin.copyFor(copy);
		// built as the original was, entry by entry, so that copy and original are alike field by field
		copy.d_customProps = new HashMap<String, CustomFDSProps>();
		for (Map.Entry<String, CustomFDSProps> e : d_customProps.entrySet())
			copy.d_customProps.put(e.getKey(), e.getValue());
		return copy;
	}

	/** The devices and controls that switch the object. */
	public void takeDepSnapshot(DepList list) {
		d_inputPin.takeDepSnapshot(list, DLink.WEAK);
	}

	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates) {
	}

	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement) {
		// Only a device or control driving the pin is replaced here; any other dependency gives no
		// task.
		if (d_inputPin.isDrivenBy(dep))
			return d_inputPin.taskReplaceSource(dep, replacement);
		return EmptyTask.INSTANCE;
	}

	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events) {
		return EmptyTask.INSTANCE;
	}
}
