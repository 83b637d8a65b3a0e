/*
 * Builds a tabbed preferences dialog whose five tabs load settings from the preference stores and
 * the application when the dialog is built, and write them back on save. The constructor registers
 * each tab panel in an insertion-ordered map keyed by its translated title, so tab order, load
 * order and save order all follow that insertion order. Every tab extends PrefsPanel and
 * implements loadData and saveData. The dialog's saveData runs every panel's saveData between
 * pausing and resuming model updates, then persists preferences and fires one preferences-changed
 * event. ExeFileChooserPanel is a helper, not a panel, that adds a path row to a host panel's
 * grid.
 */
package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.NonSI;

import eltabex.FDSVersion;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.Version;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderProps.GeneralFormatter;
import eltabex.io.fds.FDSRenderProps.IDecimalFormatter;
import eltabex.io.fds.FDSRenderProps.ScientificFormatter;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IntVR;

/**
 * Holds one PrefsPanel per tab. Each panel reads and writes only its own settings, so the panels
 * share no state with one another.
 */
public class PreferencesDialog extends guiDialog {
	private static final long serialVersionUID = -6104217703945371899L;
	/**
	 * Keyed by translated tab title. Two titles that translate to the same text would collapse
	 * into one entry, and so into one tab.
	 */
	private final Map<String, PrefsPanel> d_tabPanels;
	/**
	 * Fetched once at construction and used only by saveData, to bracket the writes and to
	 * announce the change.
	 */
	private final PyroMod d_pyroMod;
	
	public PreferencesDialog() {
		// The owner is whichever frame the application reports as active at the moment the dialog
		// is constructed.
		super(Application.getApp().getActiveFrame(), Intl.intl("Preferences"), 9);
		// The cast requires the running Application to be an EltaBex; any other application type
		// fails here with a ClassCastException.
		d_pyroMod = ((EltaBex) Application.getApp()).getMediator();
		d_tabPanels = new LinkedHashMap<String, PrefsPanel>();
		
		// Insertion order fixes the tab order: EltaBex, Record View, FDS, Results, Display.
		d_tabPanels.put(Intl.intl("EltaBex"), new EltaBexPanel());
		d_tabPanels.put(Intl.intl("Record View"), new RecordViewPanel());
		d_tabPanels.put(Intl.intl("FDS"), new FDSPanel());
		d_tabPanels.put(Intl.intl("Results"), new ResultsPanel());
		d_tabPanels.put(Intl.intl("Display"), new DisplayPanel());


		final JTabbedPane pane = new JTabbedPane();

		for (Map.Entry<String, PrefsPanel> entry : d_tabPanels.entrySet()) {
			// Gives each tab a 12-pixel empty margin on every side.
			entry.getValue().setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			pane.add(entry.getKey(), entry.getValue());
		}

		getDialogPane().add(pane, BorderLayout.CENTER);
		// Runs once at construction, so the widgets already show the stored values when the dialog
		// appears. A later call to loadValues discards unsaved edits by reloading from the stores.
		loadValues();
	}
	
	// Initial values.
	public void loadValues() {
		// Each panel reads from its stores on its own, so the order here only follows the map's
		// order.
		for (final PrefsPanel panel : d_tabPanels.values()) {
			panel.loadData();
		}
	}
	
	// Save data.
	public void saveData() {
		// Updates stay paused across all panel writes, the preference save and the change event,
		// and resume only after all of them.
		d_pyroMod.pauseUpdates();
		for (final PrefsPanel panel : d_tabPanels.values()) {
			panel.saveData();
		}
		// Runs after every panel has written its values, so a single persist covers all tabs.
		EltaBex.getApp().superSavePreferences();
		// Fired once per save, not once per setting, with EVT_PREFS_CHANGED as the single event
		// argument.
		d_pyroMod.getEvents().changed(d_pyroMod, new Object[] { PyroMod.EVT_PREFS_CHANGED });
		d_pyroMod.resumeUpdates();
	}
	
	// --------------------------------------------------------------------------------------------------------------------------
	//     ================================================== PrefsPanel ==================================================
	// --------------------------------------------------------------------------------------------------------------------------
	private static abstract class PrefsPanel extends guiPanel {
		private static final long serialVersionUID = 1906931603730818333L;

		/**
		 * Subclasses choose their own layout; all five tabs here pass a GridBagLayout.
		 */
		public PrefsPanel(LayoutManager layout) {
			super(layout);
		}
		
		/**
		 * Fills the widgets from the stored values; called for every tab by loadValues.
		 */
		public abstract void loadData();
		/**
		 * Writes the widget values back; called by the dialog's saveData while model updates are
		 * paused.
		 */
		public abstract void saveData();
	}
	
	// --------------------------------------------------------------------------------------------------------------------------
	//     =============================================== DisplayPanel ========================================================
	// --------------------------------------------------------------------------------------------------------------------------
	private static class DisplayPanel extends PrefsPanel {
		private static final long serialVersionUID = -1830210112889756964L;
		
		/**
		 * Each checkbox maps to one boolean preference, read in loadData and written in saveData.
		 */
		private final guiCheckBox d_useFastColorRedraws, d_useFastDepthRedraws, d_useVertexBuffers;
		/**
		 * The items pair true with the hardware-shader label and false with the compatibility
		 * label. The selected Boolean is stored as the PREF_SCENESHADERS value as it stands.
		 */
		private final guiComboBox<Boolean> d_sceneGeomRender;
		
		public DisplayPanel() {
			super(new GridBagLayout());
			
			final TitleSeparator separator = new TitleSeparator(Intl.intl("Hardware Drawing Options"));
			d_useFastColorRedraws = new guiCheckBox(Intl.intl("Hardware accelerated cursor"), false);
			d_useFastColorRedraws.setToolTipText(Intl.intl("Accelerates drawing and editing objects in complex"
															   + " models."));
			d_useFastDepthRedraws = new guiCheckBox(Intl.intl("Hardware accelerated 3D editing"
																  + " (only available on some hardware)"), false);
			d_useVertexBuffers = new guiCheckBox(Intl.intl("Hardware accelerated vertex buffers"));
			d_useVertexBuffers.setToolTipText(Intl.intl("Can greatly improve performance in the 3D and 2D Views"));
			d_sceneGeomRender = guiUtil.newCombo(true, Intl.intl("Use Hardware Shaders"),
												 false, Intl.intl("Use Compatibility Renderer"));
			final guiLabel geomRenderLabel = new guiLabel(Intl.intl("Scene Geometry:"));
			geomRenderLabel.setToolTipText("<html>" +
										   Intl.intl("Determines how scene geometry is rendered."
														 + "<br><b>Use Hardware Shaders</b>: Improves shading quality "
														 + "and may improve rendering performance with some GPUs."
														 + "<br><b>Use Compatibility Renderer</b>: For use on older "
														 + "GPUs."));

			LinkStatus.link(d_useFastColorRedraws, d_useFastDepthRedraws);
			// Clearing the color option also clears the depth option, so depth cannot stay
			// selected while color is off. Selecting color again does not reselect depth.
			d_useFastColorRedraws.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					if (!d_useFastColorRedraws.isSelected()) {
						d_useFastDepthRedraws.setSelected(false);
					}
				}
			});

			final GridBagHelper helper = new GridBagHelper(this);
			helper.addFilledRow(separator);
			helper.addIdentRow(d_useFastColorRedraws, 0);
			helper.addIdentRow(d_useVertexBuffers, 0);
			helper.addIdentRow(geomRenderLabel, d_sceneGeomRender);
			helper.finalizeRows();
			
		}

		@Override
		public void loadData() {
			final boolean drawColor = PyroPrefs.getBoolean(PyroPrefs.PREF_DRAWCOLORBUFFER);
			d_useFastColorRedraws.setSelected(drawColor);
			
			final boolean drawDepth = PyroPrefs.getBoolean(PyroPrefs.PREF_DRAWDEPTHBUFFER);
			d_useFastDepthRedraws.setSelected(drawDepth);
			
			final boolean vertexBuffers = PyroPrefs.getBoolean(PyroPrefs.PREF_USEVERTEXBUFFERS);
			d_useVertexBuffers.setSelected(vertexBuffers);
			
			// Passes the autoboxed Boolean, which matches one of the combo's two Boolean items.
			d_sceneGeomRender.setSelectedItem(PyroPrefs.getBoolean(PyroPrefs.PREF_SCENESHADERS));
		}

		@Override
		public void saveData() {
			PyroPrefs.set(PyroPrefs.PREF_DRAWCOLORBUFFER, d_useFastColorRedraws.isSelected(), false);
			PyroPrefs.set(PyroPrefs.PREF_DRAWDEPTHBUFFER, d_useFastDepthRedraws.isSelected(), false);
			PyroPrefs.set(PyroPrefs.PREF_USEVERTEXBUFFERS, d_useVertexBuffers.isSelected(), false);
			PyroPrefs.set(PyroPrefs.PREF_SCENESHADERS, d_sceneGeomRender.getSelectedItem(), false);
		}
		
	}
	
	// --------------------------------------------------------------------------------------------------------------------------
	//     ====================================================== FDSPanel ========================================================
	// --------------------------------------------------------------------------------------------------------------------------
	private static class FDSPanel extends PrefsPanel {
		private static final long serialVersionUID = 2220889344058346621L;
		
		private final guiComboBox<FDSVersion> d_fdsCompCB;
		private final ExeFileChooserPanel d_fdsExe, d_svExe;
		private final guiCheckBox d_autosaveFileOnRun, d_runSV;
		
		public FDSPanel() {
			super(new GridBagLayout());
			
			final guiLabel label = new guiLabel("FDS Compability:");
			// Lists every supported version. The compatibility row is laid out only when there is
			// more than one, but loadData and saveData read and write the combo either way.
			d_fdsCompCB = new guiComboBox<FDSVersion>(FDSVersion.getSupported());

			final boolean is64 = EltaBex.is64Bit();
			final TitleSeparator exeFilePrefs = new TitleSeparator(Intl.intl("Executable Locations")
																	   + (is64 ? " (x64)" : ""));
			final TitleSeparator executionSeparator = new TitleSeparator(Intl.intl("Execution"));

			d_autosaveFileOnRun = new guiCheckBox(Intl.intl("Auto-save EltaBex model before running FDS"), false);
			
			d_runSV = new guiCheckBox(Intl.intl("Run Results when FDS simulation completes"), true);
			
			final guiLabel note = new guiLabel(String.format(Intl
																 .intl("NOTE: EltaBex is designed to work with FDS %s and later."),
															 Version.FDS_DESIGN));
			note.setFont(note.getFont().deriveFont(Font.BOLD));

			final GridBagHelper helper = new GridBagHelper(this);

			helper.addFilledRow(exeFilePrefs);
			// Only the FDS chooser is built with version detection, so only its row carries a
			// version label. The Smokeview chooser is created first, but the FDS row is added
			// first.
			d_svExe = new ExeFileChooserPanel(this, "sv.location", Intl.intl("Smokeview:"));
			d_fdsExe = new ExeFileChooserPanel(this, "location", Intl.intl("FDS:"), true);
			d_fdsExe.addToPanel(helper);
			d_svExe.addToPanel(helper);

			helper.addIdentRow(note, GridBagHelper.REMAINING);

			helper.addFilledRow(executionSeparator);
			helper.addIdentRow(d_autosaveFileOnRun, 0);
			// Hides the compatibility choice when there is only one supported version to choose
			// from.
			if (d_fdsCompCB.getModel().getSize() > 1) {
				helper.addIdentRow(label, d_fdsCompCB);
			}
			helper.addIdentRow(d_runSV, 0);
			
			helper.finalizeRows();
		}

		@Override
		public void loadData() {
			final EltaBex app = EltaBex.getApp();
			
			d_fdsCompCB.setSelectedItem(app.getFDSCompability());
			d_fdsExe.load(app);
			d_svExe.load(app);

			d_autosaveFileOnRun.setSelected(PyroPrefs.getBoolean(PyroPrefs.AUTOSAVE_ON_RUN_FDS));
			
			final boolean runSV = PyroPrefs.getBoolean(PyroPrefs.PREF_RUNSV);
			d_runSV.setSelected(runSV);
		}

		@Override
		public void saveData() {
			final EltaBex app = EltaBex.getApp();
			
			app.setFDSCompability((FDSVersion) d_fdsCompCB.getSelectedItem());

			d_fdsExe.save(app);
			d_svExe.save(app);

			PyroPrefs.set(PyroPrefs.AUTOSAVE_ON_RUN_FDS, d_autosaveFileOnRun.isSelected(), false);
			
			PyroPrefs.set(PyroPrefs.PREF_RUNSV, d_runSV.isSelected(), false);
		}

	}
	
	// --------------------------------------------------------------------------------------------------------------------------
	//     ================================================== ExeFileChooserPanel ========================================================
	// --------------------------------------------------------------------------------------------------------------------------
	private static class ExeFileChooserPanel {
		/**
		 * One icon instance is shared by the browse buttons of every chooser.
		 */
		private static final Icon OPEN_ICON = PyroGuiUtil.loadTeciIcon("Open16.gif");
		
		/**
		 * Serves as owner of the file chooser and as the component that shows the wait cursor
		 * during detection.
		 */
		private final guiPanel d_parent;
		/**
		 * Passed to PyroPrefs.getFDSLoc and setFDSLoc. FDSPanel uses "location" for FDS and
		 * "sv.location" for Smokeview.
		 */
		private final String d_preferenceKey;
		private final guiLabel d_label, d_versionLbl;
		private final guiTextField d_locationTF;
		private final JButton d_locationBtn;

		public ExeFileChooserPanel(guiPanel pnl, String key, String label) {
			this(pnl, key, label, false);
		}

		public ExeFileChooserPanel(final guiPanel parent, String key, String label, final boolean detectFDSComp) {
			d_parent = parent;
			d_preferenceKey = key;

			d_label = new guiLabel(label);
			d_locationTF = new guiTextField();
			// Read-only, so the path changes only through the browse button or through load.
			d_locationTF.setEditable(false);
			d_locationTF.setColumns(35);
			d_locationBtn = new JButton(OPEN_ICON);
			d_locationBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Detection also runs when the user cancels the chooser, which re-checks the
					// unchanged path.
					getFile(parent);
					
					if (detectFDSComp) {
						detectFDSVersion(d_locationTF.getText());
					}
				}
			});
			
			if (detectFDSComp) {
				// The label is sized from the design-version text plus 10 percent, then emptied,
				// so the column keeps room for a detected version without relayout. For example, a
				// 50-pixel text width gives 50*11/10 = 55 in integer math. The tooltip keeps the
				// design version until a detection replaces it.
				d_versionLbl = new guiLabel(Version.FDS_DESIGN.toString());
				final Dimension dim = d_versionLbl.getPreferredSize();
				d_versionLbl.setPreferredSize(new Dimension(dim.width * 11 / 10, dim.height));
				d_versionLbl.setToolTipText(d_versionLbl.getText());
				d_versionLbl.setText("");
			} else {
				// Null for choosers without detection. detectFDSVersion checks for this, and
				// addToPanel passes it as the row's last cell.
				d_versionLbl = null;
			}

		}
		
		private void detectFDSVersion(String pathstr) {
			if (d_versionLbl != null) {
				// The wait cursor spans the detection call, which runs on the calling thread; that
				// is the event thread when the browse button triggers it.
				d_parent.beginWaitCursor();
				final File fdsExe = new File(pathstr);
				try {
					final FDSVersion fdsCompComp = FDSVersion.detectCompability(fdsExe, 1000);
					// On success the label and its tooltip both show the detected version.
					d_versionLbl.setText(fdsCompComp.toString());
					d_versionLbl.setToolTipText(d_versionLbl.getText());
				} catch (IOException ioe) {
					// On an IOException the label shows a translated "Version: ?" and the tooltip
					// shows the exception class and message.
					d_versionLbl.setText(Intl.intl("Version: ?"));
					d_versionLbl.setToolTipText(ioe.getClass().getSimpleName() + ": " + ioe.getLocalizedMessage());
				}
				// Reached after either branch, restoring the cursor whether detection succeeded or
				// threw an IOException.
				d_parent.endWaitCursor();
			}
		}

		public void addToPanel(GridBagHelper helper) {
			helper.addIdentRow(d_label, d_locationTF, 1.0, d_locationBtn, d_versionLbl);
		}

		public void load(EltaBex app) {
			String value = PyroPrefs.getFDSLoc(d_preferenceKey, true);
			// Turns a null location into an empty string, so neither the text field nor detection
			// receives null.
			if (value == null) value = "";
			d_locationTF.setText(value);
			
			// Runs on every load, so opening the dialog probes the stored FDS path. For the
			// Smokeview chooser it returns at once, because that chooser has no version label.
			detectFDSVersion(value);
		}

		public void save(EltaBex app) {
			final String value = d_locationTF.getText();
			// Stores the field text exactly as shown, including an empty string when no location
			// was set.
			PyroPrefs.setFDSLoc(d_preferenceKey, value);
		}
		
		/** Launches a file chooser. */
		public void getFile(guiPanel panel) {
			// The chooser starts from the current path and is given the "exe" extension with a
			// translated description. A cancelled chooser yields null, which leaves the field
			// unchanged.
			final File file = EltaBex.getFilenames().getOpenFile(panel, new File(d_locationTF.getText()),
																 new String[] { "exe",
																 Intl.intl("Executable Files") });
			if (file == null) return;
			d_locationTF.setText(file.getAbsolutePath());
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------
	//     ==================================================== EltaBexPanel ========================================================
	// --------------------------------------------------------------------------------------------------------------------------
	private static class EltaBexPanel extends PrefsPanel {
		private static final long serialVersionUID = 2460256735511807191L;
		
		private final guiCheckBox d_easyReadFormatBox;
		private final guiCheckBox d_autosave;
		private final guiCheckBox d_createBackupOnOpen;
		private final guiCheckBox d_recordPreview;
		private final guiCheckBox d_showSplash;
		/**
		 * The precision field is bounded below by 2, and the recent-files count lies between 1 and
		 * 30.
		 */
		private final ValueField<Integer> d_easyReadPrecision, d_numMRUFiles;
		private final ValueField<UnitDouble> d_autosaveInterval;

		public EltaBexPanel() {
			super(new GridBagLayout());
			
			final TitleSeparator fdsFileSeparator = new TitleSeparator(Intl.intl("FDS File Format"));
			d_easyReadFormatBox = new guiCheckBox(Intl.intl("Format FDS file for easy reading"));
			
			d_easyReadPrecision = ValueFields.intFld(IntVR.above(2, true));
			final guiLabel maxPrecLabel = new guiLabel(Intl.intl("Max precision:"));
			LinkStatus.link(d_easyReadFormatBox, d_easyReadPrecision, maxPrecLabel);

			final TitleSeparator optionsSeparator = new TitleSeparator(Intl.intl("Options"));
			d_numMRUFiles = ValueFields.intFld(IntVR.between(1, 30, true, true));
			d_autosave = new guiCheckBox(Intl.intl("Autosave:"));
			// Defaults to 10 minutes and is bounded below by zero minutes.
			d_autosaveInterval = ValueFields.udFld(new UnitDouble(10, NonSI.MINUTE),
												   UnitDoubleVR.above(new UnitDouble(0, NonSI.MINUTE), false),
												   UnitSystem.getSource(2));
			LinkStatus.link(d_autosave, d_autosaveInterval);

			d_createBackupOnOpen = new guiCheckBox(Intl.intl("Create Backup on Open"));

			d_recordPreview = new guiCheckBox(Intl.intl("Record Preview"));
			
			d_showSplash = new guiCheckBox(Intl.intl("Show Splash Screen on Startup"));

			final GridBagHelper helper = new GridBagHelper(this);
			
			helper.addFilledRow(fdsFileSeparator);
			helper.addIdentRow(d_easyReadFormatBox, 0);
			// Indents only the precision row, so it sits under the easy-read checkbox it belongs
			// to.
			helper.indent();
			helper.addIdentRow(maxPrecLabel, d_easyReadPrecision);
			helper.unindent();

			helper.addFilledRow(optionsSeparator);
			helper.addIdentRow(new guiLabel(Intl.intl("Number of Recent Files:")), d_numMRUFiles);
			helper.addIdentRow(d_autosave, d_autosaveInterval);
			helper.addIdentRow(d_createBackupOnOpen, 0);
			helper.addIdentRow(d_recordPreview, 0);
			helper.addIdentRow(d_showSplash, 0);

			helper.finalizeRows();
		}

		@Override
		public void loadData() {
			final EltaBex app = EltaBex.getApp();
			IDecimalFormatter formatter = app.getFDSRenderProps().getDecimalFormatter();
			
			// Easy-read is checked exactly when the current formatter is a GeneralFormatter. The
			// precision then comes from that formatter; otherwise it comes from the stored
			// FDSFormatGenPrecision value, so the field still shows a number while the box is off.
			d_easyReadFormatBox.setSelected(formatter instanceof GeneralFormatter);
			if (formatter instanceof GeneralFormatter) {
				d_easyReadPrecision.setValue(((GeneralFormatter) formatter).precision);
			} else {
				d_easyReadPrecision.setValue(PyroPrefs.getInt(PyroPrefs.FDSFormatGenPrecision));
			}

			// The recent-files count is read from the menu itself rather than from PyroPrefs, and
			// saveData writes it back to the menu.
			d_numMRUFiles.setValue(app.getMRUMenu().getNumMenuItems());

			d_autosave.setSelected(PyroPrefs.getBoolean(PyroPrefs.PREF_USEAUTOSAVE));
			d_autosaveInterval.setValue(PyroPrefs.getUnitDouble(PyroPrefs.PREF_AUTOSAVE_INTERVAL));
			
			d_createBackupOnOpen.setSelected(PyroPrefs.getBoolean(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN));
			
			d_recordPreview.setSelected(PyroPrefs.getBoolean(PyroPrefs.PREF_RECORD_PREVIEW));
			
			// The splash flag lives in the application's own preferences under
			// Application.PROP_SHOWSPLASH, not in PyroPrefs.
			d_showSplash.setSelected(app.getPrefs().getBoolean(Application.PROP_SHOWSPLASH));
		}

		@Override
		public void saveData() {
			final EltaBex app = EltaBex.getApp();
			final FDSRenderProps props = app.getFDSRenderProps();
			
			final IDecimalFormatter formatter;
			// When checked, a GeneralFormatter is built with the field's value, for example 6.
			// When unchecked, a ScientificFormatter is used, and the precision typed in the field
			// is not stored anywhere by this method.
			if (d_easyReadFormatBox.isSelected()) {
				formatter = new GeneralFormatter(d_easyReadPrecision.getValue());
			} else {
				formatter = new ScientificFormatter();
			}
			// The formatter is applied to the application's FDS render properties rather than
			// written to a PyroPrefs key.
			props.setDecimalFormatter(formatter);

			app.getMRUMenu().setNumMenuItems(d_numMRUFiles.getValue());

			PyroPrefs.set(PyroPrefs.PREF_USEAUTOSAVE, d_autosave.isSelected(), false);
			PyroPrefs.set(PyroPrefs.PREF_AUTOSAVE_INTERVAL, d_autosaveInterval.getValue(), false);

			PyroPrefs.set(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN, d_createBackupOnOpen.isSelected(), false);

			PyroPrefs.set(PyroPrefs.PREF_RECORD_PREVIEW, d_recordPreview.isSelected(), false);

			app.getPrefs().set(Application.PROP_SHOWSPLASH, d_showSplash.isSelected());
		}

	}

	// --------------------------------------------------------------------------------------------------------------------------
	//     ================================================= RecordViewPanel =========================================================
	// --------------------------------------------------------------------------------------------------------------------------
	private static class RecordViewPanel extends PrefsPanel {
		private static final long serialVersionUID = -6926992930099772676L;
		
		/**
		 * The items are Strings and the combo is made editable, so any typed text can become the
		 * selected item.
		 */
		private guiComboBox d_fontSizeCombo;
		private guiCheckBox d_enableSyntaxHi;

		public RecordViewPanel() {
			super(new GridBagLayout());
			
			final GridBagHelper helper = new GridBagHelper(this);
			
			final guiLabel fontLbl = new guiLabel(Intl.intl("Font Size:"));
			// Preset sizes; the user may type other values because the combo is editable.
			final String[] fontSizes = new String[] {"8", "9", "10", "11", "12", "14", "16", "18", "20",
													 "22", "24", "26", "28", "36"};
			d_fontSizeCombo = new guiComboBox<String>(Arrays.asList(fontSizes)) {
				private static final long serialVersionUID = -3857544167298911010L;

				@Override
				public boolean validateData(boolean showMessage, boolean strict) {
					// The base validation runs, but its return value is not used. The outcome
					// depends only on whether the selected item, as text, parses to a float of at
					// least 1: "12" and "10.5" pass, while "0.5" and "abc" fail.
					super.validateData(showMessage, strict);
					try {
						// A null selection becomes the text "null", which fails to parse and is
						// reported like any other invalid size.
						final float value = Float.parseFloat(getSelectedItem() + "");
						if (value < 1.0) throw new Exception("Invalid font size.");
						return true;
					} catch (Exception e) {
						// A failure always prints the stack trace; the message box and refocus
						// happen only when showMessage is set.
						e.printStackTrace();
						if (showMessage) {
							showMessageBox(String.format(Intl.intl("Invalid font size.")));
							requestFocusHack();
						}
						return false;
					}
				}
			};
			d_fontSizeCombo.setEditable(true);
			helper.addRow(fontLbl, 2, d_fontSizeCombo);
			d_enableSyntaxHi = new guiCheckBox(Intl.intl("Enable Syntax Highlighting"));
			helper.addRow(d_enableSyntaxHi, 3);
			helper.finalizeRows();
		}

		@Override
		public void loadData() {
			final float fontSize = PyroPrefs.getFloat(PyroPrefs.RECORD_VIEW_FONTSIZE);
			// The stored size is selected as a Float, not as one of the String presets. saveData
			// reads the selected item through its text, so both Float and String items round-trip.
			d_fontSizeCombo.setSelectedItem(fontSize);
			
			final boolean syntaxHighlight = PyroPrefs.getBoolean(PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE);
			d_enableSyntaxHi.setSelected(syntaxHighlight);
		}

		@Override
		public void saveData() {
			// Parses the item's text the same way validateData does. Text that fails that check
			// would throw NumberFormatException here.
			PyroPrefs.set(PyroPrefs.RECORD_VIEW_FONTSIZE,
						  Float.parseFloat("" + d_fontSizeCombo.getSelectedItem()), false);
			PyroPrefs.set(PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE, d_enableSyntaxHi.isSelected(), false);
		}
		
	}
	
	// --------------------------------------------------------------------------------------------------------------------------
	//     ================================================== ResultsPanel ========================================================
	// --------------------------------------------------------------------------------------------------------------------------
	private static class ResultsPanel extends PrefsPanel {
		private static final long serialVersionUID = 3807312583474227091L;
		
		/**
		 * Each checkbox maps one-to-one to a RESULTS_* boolean preference, read in loadData and
		 * written with the same pairing in saveData.
		 */
		private final guiCheckBox d_showInCad, d_showMesh;
		private final guiCheckBox d_writePyroGeom, d_writeGE1, d_writeIni, d_writeViews;
		
		public ResultsPanel() {
			super(new GridBagLayout());
			
			final TitleSeparator initSeparator = new TitleSeparator(Intl.intl("Initialization"));
			d_showInCad = new guiCheckBox(Intl.intl("Show GE1 file by default"));
			d_showInCad.setToolTipText(Intl.intl("Shows the GE1 file immediately when Smokeview is launched"));
			d_showMesh = new guiCheckBox(Intl.intl("Include mesh boundaries in CAD files"));
			d_showMesh.setToolTipText(Intl.intl("Whether to include the mesh boundaries in exported CAD files"
													+ " (GE1, PyroGeom)"));
			d_writePyroGeom = new guiCheckBox(Intl.intl("Output PyroGeom file"));
			d_writePyroGeom.setToolTipText("<html>"
											   + Intl.intl("Outputs a CAD data file for the EltaBex 3D Results"));
			d_writeGE1 = new guiCheckBox(Intl.intl("Output GE1 file"));
			d_writeGE1.setToolTipText("<html>"
										  + Intl.intl("Outputs a CAD data file for Smokeview (also viewable"
														  + " in the EltaBex 3D Results)."));

			d_writeIni = new guiCheckBox(Intl.intl("Output INI file"));
			d_writeIni.setToolTipText("<html>"
										  + Intl.intl("Writes the Smokeview INI file (NOTE: view information"
														  + " is only<br>included if the Views file is turned off)."));

			d_writeViews = new guiCheckBox(Intl.intl("Output Views file"));
			d_writeViews.setToolTipText(Intl.intl("Writes the Views file for EltaBex 3D Results, containing view information."));

			// Ties the show-GE1 option to the GE1 output option. The show-GE1 option's row is laid
			// out indented directly after the GE1 row.
			guiUtil.link(d_writeGE1, d_showInCad);

			final GridBagHelper helper = new GridBagHelper(this);
			helper.addFilledRow(initSeparator);
			// The mesh-boundary option applies to both CAD outputs (GE1 and PyroGeom), so it sits
			// under Initialization rather than in either file group.
			helper.addIdentRow(d_showMesh);
			
			helper.addFilledRow(new TitleSeparator(Intl.intl("EltaBex 3D Results Files")));
			helper.indent();
			// The indentation lines the file options up under their section title and is undone
			// before the next section.
			helper.addRow(d_writeViews);
			helper.addRow(d_writePyroGeom);
			helper.unindent();

			helper.addFilledRow(new TitleSeparator(Intl.intl("Smokeview Files")));
			helper.indent();
			helper.addRow(d_writeIni);
			helper.addRow(d_writeGE1);
			helper.addIdentRow(d_showInCad);
			helper.unindent();
			
			helper.finalizeRows();
		}
		
		@Override
		public void loadData() {
			d_showInCad.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_DISPLAYGE1));
			
			d_showMesh.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_MESHBOUNDS));

			d_writePyroGeom.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEPYROGEOM));
			d_writeGE1.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEGE1));
			d_writeIni.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITESMVINI));
			d_writeViews.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEVIEWS));
		}
		
		@Override
		public void saveData() {
			// Each value is written back in the same key pairing used by loadData.
			PyroPrefs.set(PyroPrefs.RESULTS_DISPLAYGE1, d_showInCad.isSelected(), false);
			PyroPrefs.set(PyroPrefs.RESULTS_MESHBOUNDS, d_showMesh.isSelected(), false);
			
			PyroPrefs.set(PyroPrefs.RESULTS_WRITEPYROGEOM, d_writePyroGeom.isSelected(), false);
			PyroPrefs.set(PyroPrefs.RESULTS_WRITEGE1, d_writeGE1.isSelected(), false);
			PyroPrefs.set(PyroPrefs.RESULTS_WRITESMVINI, d_writeIni.isSelected(), false);
			PyroPrefs.set(PyroPrefs.RESULTS_WRITEVIEWS, d_writeViews.isSelected(), false);
		}
	}
}
