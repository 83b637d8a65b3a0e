package eltabex.gui.devices;

import java.awt.GridBagLayout;
import java.util.Collections;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.gui.geom.IGeomEditor;
import eltabex.util.Util;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/**
 * Base of the editors of a kind of device: the panel that edits one device
 * of the kind, made of its name (the DEVC's ID), the kind's data panel and,
 * when the kind has one, the editor of where the device is. The kind gives
 * the parts ({@link IDevcEditor}); this puts them together, and loads,
 * checks and saves the whole device.
 * <p>
 * The panel is laid out when a device is first loaded, once the kind has
 * made its parts.
 *
 * @param <T> the kind of device
 */
public abstract class ADevcEditor<T extends IDevice> extends guiPanel implements IDevcEditor<T> {
	private static final long serialVersionUID = 1L;

	private guiTextField d_nameFld;
	private IGeomEditor<?> d_geomEditor;

	/** Lays out the panel from the kind's parts, the first time. */
	private void build() {
		// A set name field marks the panel as laid out. Every public method calls build() first,
		// so they work in any order and the parts are made only once.
		if (d_nameFld != null)
			return;
		setLayout(new GridBagLayout());
		d_nameFld = new guiTextField();
		// Null for a kind with no location; then the location rows, checks and saves are all
		// skipped.
		d_geomEditor = createGeomEditor();
		GridBagHelper helper = new GridBagHelper(this, true);
		helper.addRow(new guiLabel(Intl.intl("Device ID:")), d_nameFld, 1.0);
		helper.addFilledRow(new TitleSeparator(getDesc()));
		helper.addIdentRow(getDataPanel(), GridBagHelper.REMAINING, 1.0);
		if (d_geomEditor != null) {
			helper.addFilledRow(new TitleSeparator(d_geomEditor.getGeomName()));
			helper.addIdentRow(d_geomEditor.getPanel(), GridBagHelper.REMAINING, 1.0);
		}
		helper.finalizeRows();
	}

	/** Shows the device: its name, its data and where it is. */
	public void loadDevice(T device) {
		build();
		d_nameFld.setText(device.getName());
		if (d_geomEditor != null)
			d_geomEditor.load(Collections.singletonList(device));
		load(device);
		// Called after loading so that filling the fields does not count as a change.
		setModified(false);
	}

	/**
	 * Checks what is shown for the device: a name that is valid and not used
	 * by another device of the model, where it is, and its data.
	 *
	 * @param showMessage whether to tell the user what is wrong
	 * @param grabFocus whether to put the focus where it is wrong
	 */
	public boolean validateDevice(PyroMod mod, T device, boolean showMessage, boolean grabFocus) {
		build();
		try {
			Util.validateName(mod, device, d_nameFld.getText());
		} catch (IllegalArgumentException e) {
			if (showMessage)
				guiDialog.showInvalidEntryMessage(this, e.getLocalizedMessage());
			if (grabFocus)
				d_nameFld.requestFocus();
			return false;
		}
		// Checks stop at the first failure: name, then location, then data. The location editor
		// puts the focus on a bad field only when no message is shown.
		if (d_geomEditor != null && !d_geomEditor.validateData(Collections.singletonList(device), showMessage, !showMessage))
			return false;
		// The data panel's own checks run before the kind's checks; the second runs only if the
		// first passes.
		return getDataPanel().validateData(showMessage, grabFocus) && validateData(this, device, showMessage, grabFocus);
	}

	/** Gives the device what is shown (checked by {@link #validateDevice}). */
	public void saveDevice(T device) {
		build();
		// The name is stored trimmed.
		device.setName(d_nameFld.getText().trim());
		if (d_geomEditor != null)
			d_geomEditor.save(Collections.singletonList(device));
		save(device);
		setModified(false);
	}
}
