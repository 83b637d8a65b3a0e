package eltabex.domain.geom;

import java.awt.Color;

import eltabex.domain.Composite;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.signals.ISignalSink;

/**
 * A model object written as an FDS geometry record (OBST, HOLE, VENT, ...):
 * it has a description, may be hidden, belongs to the evacuation or the fire
 * simulation, and may be switched on and off by devices and controls through
 * its input pin. It keeps the parameters of its record that EltaBex doesn't
 * edit (custom parameters).
 */
public interface FDSObject extends IPyroGeomSrc, IModelObj, ISignalSink, ICustomFDSPropsContainer {
	/** The description written as the record's comment. */
	String getDesc();

	/** Whether the object is shown (FDS shows an invisible object as nothing). */
	boolean isVisible();

	/** The evacuation properties of objects, as the editing dialogs set them for many at once. */
	Composite.IObjectProp<FDSObject, EvacProps> evacProp = new Composite.AObjectProp<FDSObject, EvacProps>(FDSObject.class) {
		@Override
		public void set(FDSObject obj, EvacProps value) {
			// The setter is part of the interface so that this property can set the value on many
			// selected objects at once.
			obj.setEvac(value);
		}

		@Override
		public Object get(FDSObject obj) {
			// Returns Object because that is the property's get signature, even though the value
			// is always an EvacProps.
			return obj.getEvac();
		}
	};

	/** Whether the object belongs to the evacuation simulation, the fire simulation or both. */
	EvacProps getEvac();

	/**
	 * Implementations fire a change event.
	 */
	void setEvac(EvacProps evac);

	/** The colours of the faces (one for all, or one per face); null where the surface's colour is used. */
	Color[] getColors();

	/**
	 * How the object's faces look once it is turned into blocks on the
	 * meshes; null for an object that is never turned into blocks.
	 */
	default IFDSObjProps getFragGenerator() {
		// Hole overrides this; obstruction-like objects supply their own.
		return null;
	}
}
