package eltabex.gui.devices;

import java.awt.BorderLayout;
import java.awt.Window;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.AOneTimeTask;

/**
 * The dialog of one device: the device is loaded into the editor of its kind
 * and, when the dialog is accepted, {@link #saveData()} saves it back. A new
 * device (made by the editor) is then added to the model's devices and
 * selected; a device of the model is changed in place. Both are done through
 * the model's task manager.
 *
 * @param <T> the kind of device
 */
public class DevcDlg<T extends IDevice> extends guiDialog {
	private static final long serialVersionUID = 1L;

	private final PyroMod d_mod;
	private final ADevcEditor<T> d_editor;
	private final T d_device;
	private final IDevcEditor.Mode d_mode;

	/**
	 * @param device the model's device to edit; null for a new device of the
	 *            editor's kind
	 */
	public DevcDlg(Window owner, PyroMod mod, ADevcEditor<T> editor, T device) {
		super(owner, "", OK | CANCEL);
		d_mod = mod;
		d_editor = editor;
		// A null device means a new one; the mode is fixed for the life of the dialog.
		d_mode = device == null ? IDevcEditor.Mode.NEW : IDevcEditor.Mode.EDIT;
		if (d_mode == IDevcEditor.Mode.NEW) {
			device = editor.create();
			// Named before loading so that the name field shows the suggested name.
			device.setName(suggestName(mod, device, editor.getDefName()));
			setTitle(String.format(Intl.intl("New %s"), editor.getDesc()));
		} else {
			setTitle(String.format(Intl.intl("Edit %s"), editor.getDesc()));
		}
		d_device = device;
		editor.loadDevice(device);
		getDialogPane().add(editor, BorderLayout.CENTER);
		setResizable(true);
	}

	/** The first of stem01, stem02, ... that no object sharing the device's names has. */
	private static String suggestName(PyroMod mod, IDevice device, String stem) {
		// This ends only on a free name. With stem "DEVC" and DEVC01 and DEVC02 taken, it gives
		// DEVC03. Past 99 it gives DEVC100.
		for (int n = 1;; n++) {
			String name = String.format("%s%02d", stem, n);
			if (!mod.getNames(device).isRegistered(name))
				return name;
		}
	}

	/** OK checks what is shown for the device. */
	@Override
	public boolean validateData(boolean showMessage, boolean goToFirstBadFld) {
		return d_editor.validateDevice(d_mod, d_device, showMessage, goToFirstBadFld);
	}

	/**
	 * Saves what is shown into the device: a new device is added to the
	 * model's devices and selected.
	 *
	 * @return the device
	 */
	public T saveData() {
		if (d_mode == IDevcEditor.Mode.NEW) {
			// Saved before it is added, so the device enters the model with the values shown.
			d_editor.saveDevice(d_device);
			SelectTask task = new SelectTask(d_mod, d_device);
			// Adding and selecting run as one task under one name.
			task.addTask(new AddTask<IDevice>(d_mod.getDevices(), d_device));
			d_mod.getTaskManager().exec(task, String.format(Intl.intl("New %s"), d_editor.getDesc()));
		} else {
			// A device of the model is changed only inside the task, so the task manager handles
			// the change.
			d_mod.getTaskManager().exec(new AOneTimeTask() {
				@Override
				public void run() {
					d_editor.saveDevice(d_device);
				}
			}, String.format(Intl.intl("Edit %s"), d_editor.getDesc()));
		}
		return d_device;
	}
}
