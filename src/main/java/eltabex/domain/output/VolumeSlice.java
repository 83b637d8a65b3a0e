/*
 * Describes a named slice for a quantity over an axis-aligned box region. It can be built from a
 * box geometry or from six unit values converted to the geometry length unit. Display and
 * getSliceGeom hand out the box as a BlockGeom. setGeom accepts only box geometry and fires a
 * change event. Renaming goes through the owning model's name registry, and deserialization
 * supplies a name from the quantity when none was stored.
 */
package eltabex.domain.output;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.quantity.IQuantity;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;

/** This is the derived class used to create a 3D slice. */
public class VolumeSlice extends Slice implements INamed
{
	private static final long  serialVersionUID = 1L;
	
	/** the name of the slice */
	private	     String  d_name;
	/** the actual volumetric geometry under consideration for creating the slice. */
	private IGeom   d_geom;
	
	/** just some internal display and operating constants */
	private static final Color s_color = new Color(Color.PINK.getRed(), Color.PINK.getGreen(), Color.pink.getBlue(), 150);
	
	/** Constructor. */
	public VolumeSlice(String name, IGeom aBoxCandidate, IQuantity quantity,
		boolean twoDSlice, boolean inclusiveBoundaries)
	{
		super(quantity, twoDSlice, inclusiveBoundaries);

		// The check runs only when assertions are enabled; otherwise any geometry is stored.
		assert aBoxCandidate instanceof AABoxGeom;
		d_geom = aBoxCandidate;
		d_name = name;
	}

	public VolumeSlice(String name, UnitDouble x1, UnitDouble x2, UnitDouble y1, UnitDouble y2, UnitDouble z1, UnitDouble z2, 
			IQuantity quantity, boolean twoDSlice, boolean inclusiveBoundaries)
	{
		super(quantity, twoDSlice, inclusiveBoundaries);

		// x1, y1, z1 and x2, y2, z2 form the two corner triples, each converted to Geometry.LU.
		AABox box = new AABox(x1.getValue(Geometry.LU), y1.getValue(Geometry.LU), z1.getValue(Geometry.LU),
				x2.getValue(Geometry.LU), y2.getValue(Geometry.LU), z2.getValue(Geometry.LU));
		
		d_geom = new AABoxGeom(box);
		d_name = name;
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		IGeom sliceGeom = getSliceGeom();
		
		// Faces are drawn in pink with alpha 150 of 255, so the slice is translucent.
		IPrimProps.Face p = new IPrimProps.Face(s_color, null, 2);
		return new DisplayGeom(GeomNodeUtil.newNode(sliceGeom), p);
	}
	
	@Override
	public IGeom getSliceGeom()
	{
		// the box geom must be converted to block geom (which is a box object that is axis aligned)
		IGeom geom = this.d_geom;
		
		// A value that is already a BlockGeom, or is not a box, is returned as stored; otherwise a
		// new block is built from the box corners on each call.
		if (geom instanceof AABoxGeom && !(geom instanceof BlockGeom))
		{
			AABoxGeom boxGeom = (AABoxGeom) geom;
			BlockGeom blockGeom = new BlockGeom(boxGeom.min, boxGeom.max, (short)0);
			geom = blockGeom;
		}
		
		return geom;
	}

	@Override
	public void setGeom(IGeomNode newGeom)
	{
		// The node is flattened and its local geometry is passed to the type check below.
		setGeom(newGeom.flatten().getLocalGeom());
	}
	
	/** must be of class AABoxGeom to make sense. */
	@Override
	public void setGeom(IGeom aBoxCandidate)
	{
		// Geometry that is not a box is ignored silently, with no event; a null argument throws on
		// getClass.
		if (AABoxGeom.class.isAssignableFrom(aBoxCandidate.getClass()))
		{
			d_geom = aBoxCandidate;
			changedEvt();
		}
	}

	@Override
	public int hashCode()
	{
		// With a quantity hash of 1 and a geometry hash of 2, the steps give 7+217+1=225, then
		// 225+6975+2=7202.
		int hash = 7;
		hash += 31 * hash + getQuantity().hashCode();
		hash += 31 * hash + d_geom.hashCode();
		return hash;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (obj == null || obj.getClass() != getClass())
			return false;
		VolumeSlice slice = (VolumeSlice) obj;
		// Only the same concrete class can be equal, so a subclass instance never equals a
		// VolumeSlice.
		return getQuantity().equals(slice.getQuantity()) &&
			getGeom().equals(slice.getGeom());
	}
	
	@Override
	public String toString()
	{
		return getName();
	}
	
	@Override
	public String getName() 				{ return d_name; }
	
	@Override
	public void   setName(String name)
	{
		// An unchanged name, or a slice with no domain, leaves everything as is. The registry is
		// updated before the field changes, because it is keyed by the old name.
		if (!name.equals(d_name) && getDomain() != null)
		{
			PyroMod m = (PyroMod) getDomain();
			m.getNames(this).updateRegisteredName(d_name, name);
			d_name = name;
			changedEvt();
		}
		
	}
	
	/** restores a default name when none was serialized */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		// The default fields are read first, so d_name shows what the stream held.
		stream.defaultReadObject();
		//  set default never set	
		if (d_name == null)
		{
			// The fallback goes through setName, so it follows the same domain rule.
			IQuantity q = getQuantity();
			setName(q.getDescription());		
		}

	}
	
}

//EndClass- VolumeSlice
