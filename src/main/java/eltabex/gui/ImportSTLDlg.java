package eltabex.gui;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.vecmath.Matrix4d;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.geom.Geometry;
import eltabex.io.ImportSTLFile;
import eltabex.io.STLReader;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * File > Import > STL: asks the length unit the STL file's coordinates are
 * in (STL files don't say) and how close vertices must be to be merged, then
 * reads the file into the open model ({@link ImportSTLFile}).
 */
public class ImportSTLDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	/** The length units STL files are written in, with their length in metres. */
	public enum FileUnit {
		/**
		 * Example: a coordinate of 10 in a file in feet becomes 10 × 0.3048 = 3.048 m.
		 */
		M("m", 1), CM("cm", 0.01), MM("mm", 0.001), FT("ft", 0.3048), IN("in", 0.0254);

		private final String d_label;
		/** The unit's length in metres. */
		public final double metres;

		FileUnit(String label, double metres) {
			d_label = label;
			this.metres = metres;
		}

		@Override
		public String toString() {
			return d_label;
		}
	}

	private static guiAction s_importAction;

	private final guiComboBox<FileUnit> d_unit = new guiComboBox<FileUnit>(FileUnit.values());
	/**
	 * The merging distance starts at 1e-5; the field takes only values from its range above 0.
	 */
	private final ValueField<UnitDouble> d_weldTol = ValueFields.udFld(SIUS.newud(1e-5, 0),
			UnitDoubleVR.above(SIUS.newud(0, 0), true), UnitSystem.getSource(0));

	public ImportSTLDlg(JFrame owner, File file) {
		super(owner, String.format(Intl.intl("Import STL: %s"), file.getName()), OK | CANCEL);
		d_unit.setSelectedItem(FileUnit.M);
		guiPanel pane = getDialogPane();
		pane.setLayout(new GridBagLayout());
		GridBagHelper gbh = new GridBagHelper(pane);
		gbh.addRow(new guiLabel(Intl.intl("Units of the file") + ":"), d_unit, 1.0);
		gbh.addRow(new guiLabel(Intl.intl("Merge vertices closer than") + ":"), d_weldTol, 1.0);
	}

	/**
	 * The reading options entered: the scale from the file's unit to metres,
	 * and the merging distance in metres (0: only equal vertices are one).
	 */
	public STLReader.Options getOptions() {
		double scale = d_unit.getSelectedItem().metres;
		Matrix4d xform = null;
		// For metres no matrix is made, and null is passed for the transform.
		if (scale != 1) {
			xform = new Matrix4d();
			xform.setIdentity();
			// On the identity, setScale gives a uniform scale with no translation: in millimetres,
			// (1000, 0, 0) becomes (1, 0, 0).
			xform.setScale(scale);
		}
		return new STLReader.Options(xform, d_weldTol.getValue().get(Geometry.LU));
	}

	/** File > Import > STL: the STL file chosen, read into the open model. */
	public static guiAction getImportSTLAction() {
		if (s_importAction == null) {
			s_importAction = new guiAction(Intl.intl("&STL File...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex app = EltaBex.getApp();
					PyroMod mod = PyroGuiUtil.editableModel();
					if (mod == null)
						return;
					guiFileChooser chooser = new guiFileChooser("stl", Intl.intl("STL Files"));
					// Cancelling the file chooser ends the import before the options are asked.
					if (chooser.showOpenDialog(app.getMainFrame()) != JFileChooser.APPROVE_OPTION)
						return;
					File file = chooser.getSelectedFile();
					ImportSTLDlg dlg = new ImportSTLDlg(app.getMainFrame(), file);
					dlg.pack();
					dlg.setLocationRelativeTo(app.getMainFrame());
					if (dlg.doModal() != OK)
						return;
					// Only OK reaches here, so the options read are the ones the user confirmed.
					ImportSTLFile.importSTLFile(app.getMainFrame(), mod, file, dlg.getOptions(), true);
				}
			};
			s_importAction.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Read the triangles of an STL file into the model as obstructions"));
		}
		return s_importAction;
	}
}
