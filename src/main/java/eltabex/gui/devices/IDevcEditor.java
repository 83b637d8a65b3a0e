package eltabex.gui.devices;

import java.awt.Component;

import eltabex.domain.devices.IDevice;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.guiPanel;

/**
 * The parts of the dialog of a kind of device (heat detectors, HVAC devices,
 * ...) that belong to the kind: a new device of the kind, the editor of where
 * it is, and the panel of its data, loaded from a device and saved back.
 *
 * @param <T> the kind of device
 */
public interface IDevcEditor<T extends IDevice> {
	/** Whether a device is being made or one of the model's is edited. */
	enum Mode {
		/** A new device, added to the model when the dialog is accepted. */
		NEW,
		/** A device of the model. */
		EDIT
	}

	/** The kind of device, in words (e.g. "Heat Detector"). */
	String getDesc();

	/** The stem of the names given to new devices of the kind (e.g. "HD"). */
	String getDefName();

	/**
	 * A new editor of where a device of the kind is; null when the kind has
	 * no place of its own to edit (it is where the objects it measures are).
	 */
	IGeomEditor<? extends IGeom> createGeomEditor();

	/** A new device of the kind, unnamed, with the data shown. */
	T create();

	/** Gives the device the data shown. */
	void save(T device);

	/** Shows the device's data. */
	void load(T device);

	/** The panel showing the data of a device of the kind. */
	guiPanel getDataPanel();

	/**
	 * Checks the data shown for the device, beyond what the data panel checks
	 * itself.
	 *
	 * @param parent where messages are shown
	 * @param showMessage whether to tell the user what is wrong
	 * @param grabFocus whether to put the focus where it is wrong
	 */
	boolean validateData(Component parent, T device, boolean showMessage, boolean grabFocus);
}
