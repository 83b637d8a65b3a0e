package eltabex.domain.boundcond.surf;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Set;

import javax.swing.Icon;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.GeomUtil;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.gui.PyroGuiUtil;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatUtil;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Defines a FDS Surface Line
 */
@SuppressWarnings("serial")
public class Surface extends NamedPyroObject implements
		IMaterial,
		IDirectDependent,
		ICustomFDSPropsContainer
{
	static final long serialVersionUID = 1L;
	
	static {
		TVEntryPoint.registerReferencedUpdateTypes(Material.class);
	}
	
	/**
	 * Each call returns a new Inert instance; isBasicDesc tests the type, not identity, so any
	 * Inert counts as basic.
	 */
	public static ISurfDesc newBasicDesc()
	{ return new SurfDescStatic.Inert(); }
	
	public static boolean isBasicDesc(ISurfDesc desc)
	{ return desc instanceof SurfDescStatic.Inert; }
	
	/**
	 * Defaults to the RGB color (255, 204, 102), no appearance and an Inert description.
	 */
	public Surface(String id)
	{ this(id, new Color(255, 204, 102), null); }
	
	public Surface(String id, Color color, Material appearance)
	{ this(id, color, appearance, newBasicDesc()); }

	public Surface(String id, Color color, Material appearance, ISurfDesc desc)
	{
		super(id);
		// Must be set before setColor below, which reads the current color from d_defAttrs.
		d_defAttrs = new MatAttrs();
		d_appearance = appearance;
		d_surfDesc = desc;
		d_fyi = "";
		// Starts at EMPTY, not null, to keep the rule on d_customFDSProps.
		d_customFDSProps = CustomFDSProps.EMPTY;
		setColor(color);
	}
	
	/**
	 * If the stream has no value for d_customFDSProps, defaultReadObject leaves it null; it is
	 * reset to EMPTY because equals and getCustomFDSProps use it without a null check. d_icons is
	 * transient and comes back null, so it is rebuilt on demand.
	 */
	private void readObject(ObjectInputStream in) 
			throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		if(d_customFDSProps == null)
			d_customFDSProps = CustomFDSProps.EMPTY;
	}
	
	@Override
	public Surface clone()
	{ return (Surface)super.clone(); }

	/**
	 * An assigned appearance takes precedence; d_defAttrs is not kept in step with it and only
	 * applies when there is no appearance.
	 */
	@Override
	public IMatAttrs getAttributes()
	{
		if(d_appearance != null)
			return d_appearance.getAttributes();
		else
			return d_defAttrs;
	}
	
	
	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!(o instanceof Surface))
			return false;
		
		Surface other = (Surface)o;
		
		// default attributes
		boolean dEq = super.equals(o) &&
				d_defAttrs != null &&
				other.d_defAttrs != null &&
				MatUtil.makeImagesHashable(d_defAttrs).equals(
						other.d_defAttrs);
		
		// appearance
		boolean aEq = equal(d_appearance, other.d_appearance);
				
		// The default attributes count even when an appearance overrides them for display.
		// d_surfDesc and d_customFDSProps are used without null checks, so both must never be
		// null.
		return dEq && aEq && d_surfDesc.equals(other.d_surfDesc) &&
				d_customFDSProps.equals(other.d_customFDSProps);
	}
	
	/**
	 * Checks equality of two {@link Material}s, treating two null's as
	 * "equal"
	 */
	private static boolean equal(Material a, Material b)
	{
		// Uses pseudoEquals rather than equals; a null on only one side is unequal.
		if(a == null)
			return b == null;
		else
			return a.pseudoEquals(b);
	}
	
	//
	// Custom FDS Surf Props
	//
	
	@Override
	public void getCustomFDSTypes(Collection<String> types)
	{ types.add("SURF"); }
		
	/*
	 * d_customFDSProps should never be null,
	 * It should always be CustomFDSProps.EMPTY or a valid value.
	 * 
	 */
	private CustomFDSProps d_customFDSProps;

	/**
	 * The type argument is ignored: this object reports only "SURF", so it holds a single set of
	 * props.
	 */
	@Override
	public CustomFDSProps getCustomFDSProps(String type)
	{ return d_customFDSProps; }

	@Override
	public void setCustomFDSProps(String type, CustomFDSProps props)
	{
		// Not checked for null; pass CustomFDSProps.EMPTY to clear, never null.
		d_customFDSProps = props;
		this.changedEvt();
	}
	
	//
	// Surface Description (constant temp, constant flux, etc.)
	//
	
	public void setSurfDesc(ISurfDesc desc)
	{
		// Not checked for null, although equals relies on a non-null description.
		d_surfDesc = desc;
		this.changedEvt();		
	}
	
	public ISurfDesc getSurfDesc()
	{ return d_surfDesc; }
	
	//
	// Color and Appearance
	//
	
	public Color getColor()
	{ return d_defAttrs.getDiffuseColorWithOpacity(); }
	
	/**
	 * Tries to apply the given color to this surf.
	 */
	public void setColor(Color c)
	{	
		// An unchanged color fires no event and keeps the cached icons.
		if(this.getColor().equals(c))
			return;
		d_defAttrs = d_defAttrs.applyColorToDiffuseAndOpacity(c);
		changedEvt(EVT_COLOR);
	}
	
	/**
	 * The {@link Material} (if present) that describes the appearance
	 * of this Surface.  May be null.
	 */
	public Material getAppearance()
	{ return d_appearance; }
	
	/**
	 * Changes this Surface to use the given Material
	 */
	public void setAppearance(Material appearance)
	{
		// Compared by identity: setting the same instance again fires no event.
		if(d_appearance == appearance)
			return;
		d_appearance = appearance;
		changedEvt(EVT_APPEARANCE);
	}
	
	//
	// FYI
	//
	
	public String getFYI()
	{ return d_fyi; }
	
	public void setFYI(String fyi)
	{
		d_fyi = fyi;
		changedEvt(EVT_FYI);
	}
	
	@Override
	public boolean changedEvt(Object... info)
	{
		// A call with no info counts as a change of anything, so it clears the icons too; an
		// FYI-only change keeps them.
		if(info.length == 0 || 
				theUtil.contains(EVT_COLOR, info) ||
				theUtil.contains(EVT_APPEARANCE, info))
			invalidateIcon();
		
		return super.changedEvt(info);
	}
	
	private void invalidateIcon()
	{ d_icons = null; }
	
	/**
	 * Returns an array of two {@link Icon}s, one that will draw normally,
	 * the other that will draw as disabled.  The icons have the given
	 * width and height.
	 */
	public Icon[] getIcons(int w, int h)
	{
		// The cache ignores w and h. Icons built at the first requested size are returned for
		// every later size until a color or appearance change clears them.
		if(d_icons == null)
		{
			Material appearance = getAppearance();
			final int thumbRes = 3;
			if(appearance != null)
			{
				d_icons = PyroGuiUtil.getIcons(
						appearance, w, h, thumbRes,
						new guiUtil.ImageFilter[] {
								guiUtil.ImageFilter.NORMAL,
								guiUtil.ImageFilter.DISABLED });
			}
			else
			{
				Icon i = new ColorIcon(getColor(), w, h, thumbRes);
				// Without an appearance the same color icon serves as both the normal and the
				// disabled icon.
				d_icons = new Icon[] { i, i };
			}
		}
		return d_icons;
	}
	
	/**
	 * Transient and skipped for dependencies; it is only a cache that rebuilds after
	 * deserialization.
	 */
	@SkipDep
	private transient Icon[] d_icons = null;
	
	//
	// Surface Predefs, et al
	//
	
	/**
	 * Returns true if this Surface has the name of any PredefSurf.
	 */
	public boolean isPredefined()
	{
		// Matches by name only, against every PredefSurf value.
		for(PredefSurf ps : PredefSurf.values())
			if(isPredefined(ps))
				return true;
		return false;
	}
	
	/**
	 * Returns true if this Surface is the same named as the given
	 * PredefSurf.  This does not account for different surface
	 * descriptions.
	 */
	public boolean isPredefined(PredefSurf ps)
	{ return theUtil.equal(this.getName(), ps.name()); }
	
	//
	// Misc methods
	//
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Surface: ");
		sb.append(getName()).append(" (").append(d_fyi).append(")");
		return sb.toString();		
	}	
	
	// =========================================================================
	// Member Data
	// =========================================================================
		
	/*
	 * d_defAttrs - used for display when there is no
	 * assigned appearance.  This can be adjusted with setColor
	 * 
	 * Never null.  When an appearance is applied, this is not
	 * kept up to date
	 */
	private MatAttrs d_defAttrs;
	
	/*
	 * d_appearance - the assigned appearance, if any (can be null)
	 */
	private Material d_appearance;
	
	/**
	 * The underlying "physics" description of this surface.  This
	 * will never be null.
	 */
	private ISurfDesc d_surfDesc = null; // never null
	
	private String d_fyi;
	
	// =========================================================================
	// Ref'd IPyroObject's as Dep's
	// =========================================================================
	
	/**
	 * The appearance, and the description when its parts refer to model
	 * objects (species, particles, materials, zones): they follow their
	 * replacement themselves.
	 */
	public void takeDepSnapshot(DepList ds)
	{
		// The appearance may be null. The description is listed only when it tracks dependencies
		// itself, and it is required, unlike the weak appearance link.
		ds.add(DLink.WEAK, d_appearance);
		if(d_surfDesc instanceof IDirectDependent)
			ds.add(DLink.REQUIRED, d_surfDesc);
	}
	
	/**
	 * When the replaced object is a Material, keeps only the null
	 * or Material candidates.
	 */
	public <T extends IPyroObject> void removeInvalidReplacements(T newObj,
			Set<T> candidates)
	{
		// Only a Material replacement narrows the candidates, to null or Materials. Any other type
		// leaves the set unchanged.
		if(newObj instanceof Material)
			Util.keepIfNullOr(candidates, Material.class);
	}
	
	public Task taskReplaceDep(IPyroObject o, final IPyroObject newObj)
	{
		// Matched by identity. The replacement goes through setAppearance, so EVT_APPEARANCE fires
		// and the icons are rebuilt.
		if(o == d_appearance)
		{
			return new AReplaceRefTask<Material>(o, newObj)
			{
				@Override
				protected void set(Material value)
				{ Surface.this.setAppearance(value); }
			};
		}
		return EmptyTask.INSTANCE;
	}
	
	public Task taskUpdateDep(
			IPyroObject dep,
			Collection<Object> updateInfo)
	{
		// A change in the appearance is reported as a change of this surface. Changes to other
		// dependencies produce no task.
		if(dep == d_appearance)
			return GeomUtil.taskChanged(this);
		else
			return EmptyTask.INSTANCE;
	}
	
	// =========================================================================
	// changedEvt types
	// =========================================================================
	
	/** changedEvt code for a change in appearance */
	public static final Object EVT_APPEARANCE = new Object();
	
	/** changedEvt code for a change in color */
	public static final Object EVT_COLOR = new Object();
		
	/**
	 * changedEvt code for change in the text of this
	 * Surface's 'FYI' String
	 */
	public static final Object EVT_FYI = new Object();


}
