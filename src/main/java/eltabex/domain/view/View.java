package eltabex.domain.view;

import eltabex.domain.NamedPyroObject;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * A saved view of the model: where the camera looks from
 * ({@link #PROP_CAMERA}) and the section box cutting the model
 * ({@link #PROP_SECTION_BOX}); either may be missing (null).
 */
public class View extends NamedPyroObject
{
	private static final long serialVersionUID = 1L;

	/** The camera of the view, or null. */
	public static final IPropertySet.Prop<CameraState> PROP_CAMERA = new IPropertySet.Property<CameraState>("camera", null);

	/** The section box of the view, or null. */
	public static final IPropertySet.Prop<SectionBox> PROP_SECTION_BOX = new IPropertySet.Property<SectionBox>("sectionBox",
			null);

	private PropertySet d_props;

	public View(String name)
	{
		super(name);
		d_props = new PropertySet();
	}

	/** The value of the property, or null. */
	public <T> T get(IPropertySet.Prop<T> prop)
	{
		return d_props.get(prop);
	}

	/** Sets the property; null removes it. */
	public <T> void set(IPropertySet.Prop<T> prop, T value)
	{
		// Null removes the entry so that get gives null again. A change event is sent in every
		// case, even when nothing changed.
		if (value == null)
			d_props.remove(prop);
		else
			d_props.set(prop, value);
		changedEvt();
	}

	/** A copy with copies of the camera and section box. */
	@Override
	public Object clone()
	{
		View copy = (View) super.clone();
		// The copy gets its own property set, so setting a property on one view never changes the
		// other.
		copy.d_props = new PropertySet();
		CameraState cam = get(PROP_CAMERA);
		// The camera and section box are cloned as well, so editing one view's camera or box
		// leaves the copy's unchanged.
		if (cam != null)
			copy.d_props.set(PROP_CAMERA, cam.clone());
		SectionBox box = get(PROP_SECTION_BOX);
		if (box != null)
			copy.d_props.set(PROP_SECTION_BOX, box.clone());
		return copy;
	}
}
