package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.Floor;
import eltabex.domain.ModelImage;
import eltabex.geom.Geometry;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.io.FileSystem;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;

/**
 * Edits a floor's background image (a plan to trace over): the image file,
 * where its bottom left corner lies in the model, its turn about the
 * vertical axis, its width in the model (which sets the length of a pixel)
 * and its opacity. The image is laid at the floor's elevation.
 */
public class BGImageDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * The action of a {@link FloorBGImageEditor}'s "..." button: edits the
	 * floor's background image in a BGImageDlg, setting it on OK.
	 */
	public static class EditAction implements FloorBGImageEditor.EditBGImageAction {
		private final Window d_owner;
		private BGImageDlg d_dlg;

		public EditAction(Window owner) {
			d_owner = owner;
		}

		@Override
		public boolean editFloor(Floor f) {
			// One dialog is made and reused for every edit, so it keeps the folder last looked in.
			if (d_dlg == null)
				d_dlg = new BGImageDlg(d_owner);
			d_dlg.setTitle(String.format(Intl.intl("Background Image of %s"), f.getName()));
			// The values are loaded before pack, so the layout is sized to them.
			d_dlg.init(f.getBgImage());
			d_dlg.pack();
			d_dlg.setLocationRelativeTo(d_owner);
			// On cancel the floor is left unchanged.
			if (d_dlg.doModal() != OK)
				return false;
			f.setBgImage(d_dlg.getModelImage());
			return true;
		}

		/** The dialog (kept between edits, with the folder last looked in) goes. */
		@Override
		public void dispose() {
			if (d_dlg != null)
				d_dlg.dispose();
			d_dlg = null;
		}
	}

	private final guiTextField d_file = new guiTextField();
	private final JButton d_browse = new JButton(Intl.intl("Browse") + "...");
	private final ValueField<UnitDouble> d_x = ValueFields.udFld(SIUS.newud(0, 0), UnitDoubleVR.unbounded(),
			UnitSystem.getSource(0));
	private final ValueField<UnitDouble> d_y = ValueFields.udFld(SIUS.newud(0, 0), UnitDoubleVR.unbounded(),
			UnitSystem.getSource(0));
	/**
	 * Any turn from -360 to 360 degrees, both ends included, is accepted.
	 */
	private final ValueField<Double> d_rotation = ValueFields.doubleFld(0, DoubleVR.between(-360, 360, true, true));
	/**
	 * The width must be strictly above zero, since a pixel's length is the width divided by the
	 * pixel count.
	 */
	private final ValueField<UnitDouble> d_width = ValueFields.udFld(SIUS.newud(10, 0),
			UnitDoubleVR.above(SIUS.newud(0, 0), false), UnitSystem.getSource(0));
	/**
	 * The opacity runs from 0 to 1, both ends included.
	 */
	private final ValueField<Double> d_opacity = ValueFields.doubleFld(1, DoubleVR.between(0, 1, true, true));

	/** The image of the file named, read when the file was chosen or at OK. */
	private IImage d_image;
	private File d_dir;

	public BGImageDlg(Window owner) {
		super(owner, Intl.intl("Background Image"), OK | CANCEL);
		setModal(true);
		// The dialog is kept after it closes, so EditAction can show it again.
		setDisposeAfterModal(false);
		d_browse.addActionListener(e -> browse());

		guiPanel filePnl = new guiPanel(new BorderLayout(4, 0));
		filePnl.add(d_file, BorderLayout.CENTER);
		filePnl.add(d_browse, BorderLayout.EAST);
		d_file.setColumns(24);

		guiPanel pane = getDialogPane();
		pane.setLayout(new GridBagLayout());
		GridBagHelper gbh = new GridBagHelper(pane);
		gbh.addRow(new guiLabel(Intl.intl("Image File") + ":"), filePnl, GridBagHelper.REMAINING, 1.0);
		gbh.addTitle(Intl.intl("Placement"));
		gbh.addRow(new guiLabel(Intl.intl("Bottom Left Corner") + " X:"), d_x, new guiLabel("Y:"), d_y);
		gbh.addRow(new guiLabel(Intl.intl("Rotation (degrees, counter-clockwise)") + ":"), d_rotation);
		gbh.addRow(new guiLabel(Intl.intl("Width of the Image in the Model") + ":"), d_width);
		gbh.addRow(new guiLabel(Intl.intl("Opacity (0 to 1)") + ":"), d_opacity);
	}

	/** Loads the image (null: none yet, the fields show defaults). */
	public void init(ModelImage image) {
		// The image is kept so that OK without a new file does not read it again.
		d_image = image == null ? null : image.getImage();
		d_file.setText(d_image == null ? "" : d_image.getFilename());
		if (image == null) {
			d_x.setValue(SIUS.newud(0, 0));
			d_y.setValue(SIUS.newud(0, 0));
			d_rotation.setValue(0.0);
			d_width.setValue(SIUS.newud(10, 0));
			d_opacity.setValue(1.0);
		} else {
			// the bottom left corner is the matrix's move; its first column the pixel's x edge in the model
			Matrix4d m = image.getLWTransform().toMatrix(false);
			d_x.setValue(SIUS.newud(m.m03, 0));
			d_y.setValue(SIUS.newud(m.m13, 0));
			// The turn is the angle of the first column. Example: m00 = 0 and m10 = 0.05 give 90
			// degrees.
			d_rotation.setValue(Math.toDegrees(Math.atan2(m.m10, m.m00)));
			// The first column's length is a pixel's length. Example: 0.05 × 200 pixels gives a
			// width of 10.
			d_width.setValue(SIUS.newud(Math.hypot(m.m00, m.m10) * d_image.getWidth(), 0));
			d_opacity.setValue(image.getOpacity());
		}
		// Values set here are not counted as user changes.
		setModified(false);
	}

	/** Names the image file chosen. */
	private void setImageFile(File file) {
		d_file.setText(file.getPath());
		// The old image is dropped; the new file is read by loadImage.
		d_image = null;
	}

	private void browse() {
		guiFileChooser chooser = new guiFileChooser(new FileNameExtensionFilter(Intl.intl("Images"), "png", "jpg",
				"jpeg", "gif", "bmp"));
		// Browsing starts in the folder of the file typed if that folder exists, else in the last
		// one chosen. An empty field has no parent.
		File current = new File(d_file.getText().trim());
		if (current.getParentFile() != null && current.getParentFile().isDirectory())
			chooser.setCurrentDirectory(current.getParentFile());
		else if (d_dir != null)
			chooser.setCurrentDirectory(d_dir);
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		// This folder is remembered for the next browse in this dialog.
		d_dir = file.getParentFile();
		setImageFile(file);
		// The file is read right away, so a bad file is reported when it is chosen.
		loadImage(true);
	}

	/** Reads the image of the file named unless it is read already; tells the user when it can't be. */
	private boolean loadImage(boolean showMessage) {
		String path = d_file.getText().trim();
		// A path different from the loaded image's file name causes a new read.
		if (d_image != null && d_image.getFilename().equals(path))
			return true;
		// The image is cleared before trying, so after a failed read there is none.
		d_image = null;
		if (path.isEmpty()) {
			if (showMessage)
				showMessageBox(Intl.intl("Choose the image file."));
			return false;
		}
		try {
			d_image = Image.load(path, FileSystem.INSTANCE.getStreamSrc(path, 1));
			return true;
		} catch (IOException e) {
			if (showMessage)
				showMessageBox(String.format(Intl.intl("Could not read the image %1$s:%n%2$s"), path, e.getMessage()));
			return false;
		}
	}

	@Override
	public boolean validateData(boolean showMessage, boolean goToFirstBadFld) {
		// The fields are checked first; the image is read last.
		if (!super.validateData(showMessage, goToFirstBadFld))
			return false;
		if (!loadImage(showMessage)) {
			if (goToFirstBadFld)
				SwingUtilities.invokeLater(() -> d_file.requestFocusInWindow());
			return false;
		}
		return true;
	}

	/**
	 * The image as entered: its pixels are squares, as long as the width
	 * entered divided by the image's width in pixels. Call after
	 * {@link #validateData(boolean, boolean)} passed.
	 */
	public ModelImage getModelImage() {
		// The corner lies in the plane z = 0.
		Point3d corner = new Point3d(d_x.getValue().get(Geometry.LU), d_y.getValue().get(Geometry.LU), 0);
		// The turn is entered in degrees counter-clockwise and stored in radians.
		double rotation = Math.toRadians(d_rotation.getValue());
		// Example: a width of 10 over a 200-pixel-wide image gives 0.05 per pixel.
		double scale = d_width.getValue().get(Geometry.LU) / d_image.getWidth();
		return new ModelImage(d_image, new ModelImage.LWTransform(corner, rotation, scale), d_opacity.getValue());
	}
}
