/*
 * Shows a floor's values in a form and writes edits back as one undoable step. init builds a
 * working copy that carries the floor's image, and the image editor works on that copy, flagging
 * d_bgModified through its edit and delete listeners. preview builds a new floor from the fields
 * and the copy's image and leaves the given floor untouched. commit reads the entered values
 * first, then applies them with the image in a task whose undo restores the old values.
 */
package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.BorderFactory;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.ModelImage;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.AUndoableTask;

/**
 * The editor of a floor in Model > Floors: its elevation, slab thickness,
 * wall height, clip color and background image ({@link FloorBGImageEditor}).
 * The image is edited on a copy of the floor, so that it is saved (and can be
 * undone) with the other values, and dropped by Cancel.
 */
public class FloorEditor extends guiPanel implements IEditor<Floor> {
	private static final long serialVersionUID = 1L;

	private final guiTextField d_name = new guiTextField();
	/**
	 * Elevation is unbounded; slab thickness and wall height each have a lower bound at 0.
	 */
	private final ValueField<UnitDouble> d_elevation = ValueFields.udFld(SIUS.newud(0, 0), UnitDoubleVR.unbounded(),
			UnitSystem.getSource(0));
	private final ValueField<UnitDouble> d_slab = ValueFields.udFld(SIUS.newud(0, 0),
			UnitDoubleVR.above(SIUS.newud(0, 0), true), UnitSystem.getSource(0));
	private final ValueField<UnitDouble> d_wall = ValueFields.udFld(SIUS.newud(0, 0),
			UnitDoubleVR.above(SIUS.newud(0, 0), false), UnitSystem.getSource(0));
	private final ColorButton d_clipColor = new ColorButton();
	private final FloorBGImageEditor d_bgImage;
	private final BGImageDlg.EditAction d_bgAction;

	/** The copy of the floor whose background image is edited; null when no floor is loaded. */
	private Floor d_work;
	/** Whether the background image was changed since the floor was loaded or saved. */
	private boolean d_bgModified;

	public FloorEditor(Window owner) {
		d_name.setEditable(false);
		d_bgAction = new BGImageDlg.EditAction(owner);
		d_bgImage = new FloorBGImageEditor(null, d_bgAction);
		// Both an edit and a deletion of the image count as a change.
		d_bgImage.addFloorEditedListener(e -> bgChanged());
		d_bgImage.addFloorDeletedListener(e -> bgChanged());

		guiPanel fields = new guiPanel(new GridBagLayout());
		GridBagHelper gbh = new GridBagHelper(fields);
		gbh.addRow(new guiLabel(Intl.intl("Name") + ":"), d_name, 1.0);
		gbh.addRow(new guiLabel(Intl.intl("Elevation") + ":"), d_elevation);
		gbh.addRow(new guiLabel(Intl.intl("Slab Thickness") + ":"), d_slab);
		gbh.addRow(new guiLabel(Intl.intl("Wall Height") + ":"), d_wall);
		gbh.addRow(new guiLabel(Intl.intl("Clip Color") + ":"), d_clipColor);
		gbh.addRow(new guiLabel(Intl.intl("Background Image") + ":"), d_bgImage, 1.0);
		fields.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		setLayout(new BorderLayout());
		add(fields, BorderLayout.NORTH);
		init(null);
	}

	private void bgChanged() {
		d_bgModified = true;
	}

	/** Closes the background image dialog when the floors' dialog goes. */
	public void disposeEditors() {
		d_bgAction.dispose();
	}

	@Override
	public void init(Floor floor) {
		if (floor == null) {
			d_work = null;
			d_name.setText("");
		} else {
			// The copy takes the floor's values and image, so image edits stay on the copy until
			// commit.
			d_work = new Floor(floor.getName(), floor.getElevation(), floor.getSlabThickness(), floor.getWallHeight(),
					floor.getClipColor());
			d_work.setBgImage(floor.getBgImage());
			d_name.setText(floor.getName());
			d_elevation.setValue(floor.getElevation());
			d_slab.setValue(floor.getSlabThickness());
			d_wall.setValue(floor.getWallHeight());
			// A floor without a clip color shows gray.
			d_clipColor.setColor(floor.getClipColor() != null ? floor.getClipColor() : Color.GRAY);
		}
		d_bgImage.setEditingFloor(d_work);
		setEnabled(floor != null);
		// Each field and the edit button is enabled only while a floor is loaded; the delete
		// button is only disabled here when none is loaded.
		for (java.awt.Component c : new java.awt.Component[] { d_elevation, d_slab, d_wall, d_clipColor,
				d_bgImage.getEditButton() })
			c.setEnabled(floor != null);
		if (floor == null)
			d_bgImage.getDeleteButton().setEnabled(false);
		// Setting the fields fires change events, so the modified state is reset afterwards.
		setModified(false);
	}

	@Override
	public void setModified(boolean modified) {
		super.setModified(modified);
		d_bgModified = modified;
	}

	@Override
	public boolean isModified() {
		// With no floor loaded the editor never reads as modified.
		return d_work != null && (d_bgModified || super.isModified());
	}

	@Override
	public Floor preview(Floor floor) {
		Floor copy = new Floor(floor.getName(), d_elevation.getValue(), d_slab.getValue(), d_wall.getValue(),
				d_clipColor.getColor());
		// Without a working copy, the floor's own image is used.
		copy.setBgImage(d_work != null ? d_work.getBgImage() : floor.getBgImage());
		return copy;
	}

	/** Saves the values into the floor through the model's task manager (one undoable step). */
	@Override
	public Floor commit(final Floor floor) {
		// The values are read now, so the task applies what was entered at commit time.
		final UnitDouble elevation = d_elevation.getValue(), slab = d_slab.getValue(), wall = d_wall.getValue();
		final Color color = d_clipColor.getColor();
		final ModelImage image = d_work != null ? d_work.getBgImage() : floor.getBgImage();
		AUndoableTask task = new AUndoableTask() {
			private UnitDouble d_oldElevation, d_oldSlab, d_oldWall;
			private Color d_oldColor;
			private ModelImage d_oldImage;

			@Override
			public void run() {
				// Old values are captured inside run, just before being replaced, so undo restores
				// exactly what this run changed.
				d_oldElevation = floor.getElevation();
				d_oldSlab = floor.getSlabThickness();
				d_oldWall = floor.getWallHeight();
				d_oldColor = floor.getClipColor();
				d_oldImage = floor.getBgImage();
				floor.set(elevation, slab, wall, color);
				floor.setBgImage(image);
			}

			@Override
			public void undo() {
				floor.set(d_oldElevation, d_oldSlab, d_oldWall, d_oldColor);
				floor.setBgImage(d_oldImage);
			}
		};
		// A floor in a PyroMod goes through its task manager under the Edit Floor label; otherwise
		// the task runs directly and is not recorded.
		if (floor.getDomain() instanceof PyroMod)
			((PyroMod) floor.getDomain()).getTaskManager().exec(task, Intl.intl("Edit Floor"));
		else
			task.run();
		setModified(false);
		return floor;
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}
}
