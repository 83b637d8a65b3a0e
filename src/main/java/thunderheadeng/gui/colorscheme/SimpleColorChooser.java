package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.JColorChooser;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import eltabex.Intl;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.ColorPool;
import thunderheadeng.util.DoubleVR;

/**
 * A guiDialog that allows the user to pick a color, both RGB and alpha values.
 */
public class SimpleColorChooser extends guiDialog {
	private final static long serialVersionUID = 324998146549309706L;

	private final guiDoubleField d_alphaFld;
	private final JColorChooser d_chooser;

	/**
	 * Creates a color-selection dialog that uses the shared chooser.
	 * 
	 * @param parent
	 *            The parent of this dialog.
	 * @param title
	 *            The title of this dialog.
	 */
	public SimpleColorChooser(Window parent, final String title) {
		// Shared by default, so picks go into the color history.
		this(parent, title, true);
	}

	/**
	 * Creates a color-selection dialog using the specified window as the dialog's parent.
	 * 
	 * @param parent
	 *            The parent of this dialog.
	 * @param title
	 *            The title of this dialog.
	 * @param shared
	 *            Whether to use the shared chooser, whose selections are recorded in the color history.
	 */
	public SimpleColorChooser(Window parent, final String title, final boolean shared) {
		super(parent, title, 9);

		// ** Initialize UI Components
		d_chooser = getChooser(shared);
		// Panels are picked by their position in the chooser's list, so changing the panel set or
		// order changes these tabs.
		AbstractColorChooserPanel[] ccp = d_chooser.getChooserPanels();
		JTabbedPane tabs = new JTabbedPane();
		// Adding a panel to these tabs removes it from any earlier container, so with the shared
		// chooser only the latest dialog holds them.
		tabs.add("RGB", ccp[3]);
		tabs.add(Intl.intl("Palette"), ccp[0]);
		tabs.add(Intl.intl("Sliders"), ccp[2]);
		d_alphaFld = new guiDoubleField(1.0, DoubleVR.between(0d, 1d, true, true));

		guiPanel alphaPn = new guiPanel(new GridBagLayout());
		GridBagUtil.add(alphaPn, new guiLabel(Intl.intl("Alpha") + ":"), 0, 0, 1, 1, 0, 0, 0, 6, 0, 1.0, 1.0, 17);
		GridBagUtil.add(alphaPn, d_alphaFld, 1, 0, 1, 1, 0, 0, 0, 0, 0, 1.0, 1.0, 17);

		// ** Layout
		getDialogPane().setLayout(new GridBagLayout());
		int row = 0;
		GridBagUtil.add(getDialogPane(), alphaPn, 0, ++row, 1, 1, 0, 6, 11, 0, 0, 1.0, 1.0, 17);
		GridBagUtil.add(getDialogPane(), tabs, 0, ++row, 2, 1, 0, 0, 11, 0);
		GridBagUtil.add(getDialogPane(), d_chooser.getPreviewPanel(), 0, ++row, 1, 1, 0, 0, 0, 0, 0, 1.0, 1.0, 10);
	}

	@Override
	public int doModal() {
		return super.doModal();
	}

	/** Returns the selected color and alpha value. */
	public Color getColor() {
		// RGB comes from the chooser, alpha from the field: alpha 0.5 gives 128.
		Color c = d_chooser.getColor();
		float[] f = new float[3];
		c.getRGBColorComponents(f);
		return ColorPool.get(new Color(f[0], f[1], f[2], (float) d_alphaFld.getValue().doubleValue()));
	}

	/** Sets the selected color and changes the alpha value to reflect the given color. */
	public void setColor(Color color) {
		d_chooser.setColor(color);
		float[] f = new float[4];
		// Alpha 64 sets the field to 64/255, about 0.251.
		color.getComponents(f);
		d_alphaFld.setValue(f[3]);
	}

	private static JColorChooser s_chooser;

	private static JColorChooser getChooser(final boolean shared) {
		// Unshared choosers are fresh on each call and record no history.
		if (!shared)
			return createChooser();
		if (s_chooser == null) {
			s_chooser = createChooser();
			// Added once, when the shared chooser is made; every selection change goes into
			// ColorHistory.
			s_chooser.getSelectionModel().addChangeListener(new ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent e) {
						SimpleColorChooser dcc = (SimpleColorChooser) SwingUtilities.getAncestorOfClass(SimpleColorChooser.class, s_chooser);
						ColorHistory.add(dcc != null ? dcc.getColor() : s_chooser.getColor());
					}
				});
		}
		return s_chooser;
	}

	private static JColorChooser createChooser() {
		JColorChooser cc = new JColorChooser();
		// Added after the default panels, so it comes last in getChooserPanels.
		cc.addChooserPanel(new DoubleRGBChooser());
		return cc;
	}
}
