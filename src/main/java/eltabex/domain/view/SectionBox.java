package eltabex.domain.view;

import java.awt.Color;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * The section box of a saved view: the box outside of which the model is cut
 * away when the view is shown (in {@link eltabex.geom.Geometry#LU}).
 */
public class SectionBox extends AViewGeomProp<AABoxGeom>
{
	private static final long serialVersionUID = 1L;

	/**
	 * The colour's alpha is 0.2, so the model shows through the box.
	 */
	private static final Color s_color = new Color(0.3f, 0.6f, 1f, 0.2f);

	public SectionBox(AABoxGeom box)
	{
		super(box);
	}

	@Override
	public SectionBox clone()
	{
		return (SectionBox) super.clone();
	}

	/** The box, as a solid block. */
	@Override
	public IGeomNode getGeom()
	{
		AABoxGeom box = get();
		// The box is shown as a solid block from its min to its max corner, keeping its swizzle.
		return GeomNodeUtil.newNode(new BlockGeom(box.min, box.max, box.swizzle));
	}

	/** Takes the box around the geometry. */
	@Override
	public void setGeom(IGeomNode geom)
	{
		set(new AABoxGeom(geom.getBoundingBox(new AABox())));
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		// The display uses the same block as getGeom, with only its faces drawn in the translucent
		// colour.
		return new DisplayGeom(getGeom(), new IPrimProps.Face(s_color, null, 0));
	}

	@Override
	public boolean isEquiv(Object obj)
	{
		// Unlike set, which compares by identity, this compares the box values with equals.
		return obj instanceof SectionBox && get().equals(((SectionBox) obj).get());
	}
}
