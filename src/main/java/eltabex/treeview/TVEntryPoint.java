package eltabex.treeview;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Grid;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.output.AMsrStat;
import eltabex.domain.output.Slice;
import eltabex.domain.particle.Particle;
import eltabex.domain.reaction.Reaction;
import eltabex.gui.PyroGuiUtil;

import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.NameGenerator;

/**
 * The navigation tree's handling of one kind of model object: how its
 * objects, the groups holding them and their root group (the category) are
 * shown, where they belong in a model, which object of a model a new one
 * conflicts with, and how the user makes new ones. {@link TVEntryPoints#ep}
 * gives the entry point of an object, a group, a root group or a class.
 * <p>
 * The entries of objects that refer to other objects show things of them
 * (e.g. a surface's colour in an obstruction's icon): a change to an object
 * of a registered referenced type updates the entries of the objects that
 * refer to it.
 */
public abstract class TVEntryPoint {
	/** The size of the icons of the entries. */
	private static final int ICON_SIZE = 16;

	/** The types whose changes update the entries of the objects referring to them. */
	private static final Set<Class<?>> s_referencedUpdateTypes = new CopyOnWriteArraySet<Class<?>>();

	/** The greyed out icons drawn for disabled entries, by the icon drawn normally. */
	private static final Map<Icon, Icon> s_disabledIcons = new WeakHashMap<Icon, Icon>();

	/** The icons of the objects shown by a colour, by the colour. */
	private static final Map<Color, Icon[]> s_colorIcons = new HashMap<Color, Icon[]>();

	/**
	 * Registers types whose changes update the tree entries of the objects
	 * that refer to them.
	 */
	public static void registerReferencedUpdateTypes(Class<?>... types) {
		// The set is copy-on-write, so registering while another thread iterates in
		// isReferencedUpdateType is allowed, and registering a type twice keeps one copy.
		for (Class<?> type : types)
			s_referencedUpdateTypes.add(type);
	}

	/**
	 * Whether a change to an object of the type updates the tree entries of
	 * the objects that refer to it: whether it is (a subtype of) a registered
	 * type.
	 */
	public static boolean isReferencedUpdateType(Class<?> type) {
		// The match is by supertype, so registering an interface covers every class implementing
		// it. The answer is not cached, so a type registered later takes effect at once.
		for (Class<?> t : s_referencedUpdateTypes)
			if (t.isAssignableFrom(type))
				return true;
		return false;
	}

	/** The name of one object of the kind, e.g. "Surface", "Species", "Mesh". */
	public abstract String getCategoryName();

	/**
	 * The root group of the model that holds objects like the given one
	 * (an object, a group or a class); null when the model keeps no such
	 * objects in a group.
	 */
	public abstract Composite<?> getCategoryRoot(PyroMod mod, Object obj);

	/** The text of the object's entry: its name, or what it is. */
	public String getDisplayName(Object obj) {
		// A class stands for its whole kind, so it shows the kind's name rather than an object's
		// name.
		if (obj instanceof Class)
			return getCategoryName();
		if (obj instanceof INamed) {
			String name = ((INamed) obj).getName();
			// A missing name shows as an empty entry rather than the text "null".
			return name == null ? "" : name;
		}
		return String.valueOf(obj);
	}

	/**
	 * The tool tip of the object's entry: its description and whether it is
	 * left out of the FDS file; empty when there is nothing to say.
	 */
	public String getTooltip(Object obj) {
		StringBuilder tip = new StringBuilder();
		if (obj instanceof FDSObject && ((FDSObject) obj).getDesc() != null)
			tip.append(((FDSObject) obj).getDesc().trim());
		// Groups are left out even when disabled, so only objects say they are not written.
		if (obj instanceof IPyroObject && !(obj instanceof Composite) && !((IPyroObject) obj).isEnabled()) {
			if (tip.length() > 0)
				tip.append(' ');
			tip.append(Intl.intl("(disabled: not written to the FDS file)"));
		}
		return tip.toString();
	}

	/**
	 * The font of the object's entry: bold for a root group and for the
	 * active reaction, italic for a predefined object.
	 */
	public Font getFont(PyroMod mod, Object obj) {
		// The look and feel may set no tree font; a 12 point dialog font is used then.
		Font font = UIManager.getFont("Tree.font");
		if (font == null)
			font = new Font(Font.DIALOG, Font.PLAIN, 12);
		if (obj instanceof Composite && ((Composite<?>) obj).getParent() == null)
			return font.deriveFont(Font.BOLD);
		// The active reaction is checked before the predefined test, so an active predefined
		// reaction is bold, not italic.
		if (obj instanceof Reaction && ((Reaction) obj).isActive())
			return font.deriveFont(Font.BOLD);
		if ((obj instanceof Surface && ((Surface) obj).isPredefined())
				|| (obj instanceof Reaction && ((Reaction) obj).isPredefined()))
			return font.deriveFont(Font.ITALIC);
		return font;
	}

	/**
	 * The icons of the object's entry: the one drawn normally, and the one
	 * drawn when the entry is disabled. A group shows a folder, a surface its
	 * colour, an object with surfaces the colour of its first surface, an
	 * appearance its colour.
	 */
	public Icon[] getIcons(PyroMod mod, Object obj) {
		// A surface is tested before ISurfObj so that it shows its own colour.
		if (obj instanceof Surface)
			return ((Surface) obj).getIcons(ICON_SIZE, ICON_SIZE);
		if (obj instanceof ISurfObj) {
			Surface[] surfaces = ((ISurfObj) obj).getSurfaces();
			// A null or empty surface array, or a null first surface, falls through to the default
			// leaf icon.
			if (surfaces != null && surfaces.length > 0 && surfaces[0] != null)
				return surfaces[0].getIcons(ICON_SIZE, ICON_SIZE);
		}
		if (obj instanceof Material)
			return PyroGuiUtil.getIcons((Material) obj, ICON_SIZE, ICON_SIZE, 3,
					new guiUtil.ImageFilter[] { guiUtil.ImageFilter.NORMAL, guiUtil.ImageFilter.DISABLED });
		// One icon pair is kept per colour and the same array is returned for every particle of
		// that colour. The lock is needed because HashMap is not thread-safe. A particle with no
		// colour gets the default leaf icon.
		if (obj instanceof Particle && ((Particle) obj).getColor() != null) {
			synchronized (s_colorIcons) {
				return s_colorIcons.computeIfAbsent(((Particle) obj).getColor(),
						c -> withDisabled(new ColorIcon(c, ICON_SIZE, ICON_SIZE, 3)));
			}
		}
		Icon icon = UIManager.getIcon(obj instanceof Composite ? "Tree.closedIcon" : "Tree.leafIcon");
		// A light grey square is used when the look and feel gives no tree icon.
		return withDisabled(icon != null ? icon : new ColorIcon(Color.LIGHT_GRAY, ICON_SIZE, ICON_SIZE, 4));
	}

	/** Whether the object is written to the FDS file. */
	public boolean isEnabled(PyroMod mod, Object obj) {
		return !(obj instanceof IPyroObject) || ((IPyroObject) obj).isEnabled();
	}

	/** Whether the object is shown in the model view (objects that are never shown count as shown). */
	public boolean isVisible(PyroMod mod, Object obj) {
		if (obj instanceof FDSObject)
			return ((FDSObject) obj).isVisible();
		if (obj instanceof Grid)
			return ((Grid) obj).isVisible();
		if (obj instanceof Slice)
			return ((Slice) obj).isVisible();
		if (obj instanceof AMsrStat)
			return ((AMsrStat) obj).isVisible();
		return true;
	}

	/**
	 * The object of the category root group that a new object like the given
	 * one conflicts with: a named object with its name in the same name space
	 * of the model, an unnamed object equal to it; null when there is none.
	 * A group conflicts with nothing.
	 */
	public Object getConflict(PyroMod mod, Object categoryRoot, Object obj) {
		if (!(categoryRoot instanceof Composite) || obj instanceof Composite)
			return null;
		if (obj instanceof INamed) {
			String name = ((INamed) obj).getName();
			// Equal names in different name spaces do not conflict; name spaces are compared by
			// identity. A null name conflicts with nothing.
			NameGenerator space = mod.getNames(obj);
			for (Object m : ((Composite<?>) categoryRoot).flatten())
				if (m instanceof INamed && name != null && name.equals(((INamed) m).getName())
						&& mod.getNames(m) == space)
					return m;
			return null;
		}
		// An object without a name conflicts with the first member that equals it.
		for (Object m : ((Composite<?>) categoryRoot).flatten())
			if (m.equals(obj))
				return m;
		return null;
	}

	/** Whether the user can make new objects of the kind from the tree and the Edit menu. */
	public boolean canCreate() {
		return false;
	}

	/**
	 * Asks the user for a new object of the kind (its name, and its type when
	 * the kind has several) that is to go in the group.
	 *
	 * @return the new object, not yet in the group; null when the user
	 *         cancelled
	 */
	public IPyroObject showNewDialog(Window owner, Composite<?> group) {
		return null;
	}

	/** Both icons of an entry: the icon, and it greyed out. */
	protected static Icon[] withDisabled(Icon icon) {
		// WeakHashMap is not thread-safe, hence the lock. An entry goes once its icon is no longer
		// reachable elsewhere.
		synchronized (s_disabledIcons) {
			Icon disabled = s_disabledIcons.get(icon);
			if (disabled == null) {
				// BufferedImage rejects a width or height of 0, so an empty icon is drawn on a 1
				// by 1 image.
				BufferedImage img = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
						BufferedImage.TYPE_INT_ARGB);
				Graphics g = img.createGraphics();
				// paintIcon needs a component; icons that read its colours or font get the
				// defaults of a bare one.
				icon.paintIcon(new Component() {
					private static final long serialVersionUID = 1L;
				}, g, 0, 0);
				g.dispose();
				disabled = new ImageIcon(guiUtil.ImageFilter.DISABLED.apply(img));
				s_disabledIcons.put(icon, disabled);
			}
			// A new array is returned on each call; the disabled icon is the one cached for this
			// icon.
			return new Icon[] { icon, disabled };
		}
	}
}
