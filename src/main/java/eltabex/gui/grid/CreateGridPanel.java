package eltabex.gui.grid;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import thunderheadeng.gui.guiPanel;

/**
 * A panel for making a mesh: a header (e.g. the mesh's box) over a choice of
 * panels, one per way of dividing the mesh into cells, shown as tabs. The
 * selection is the index of the panel chosen.
 */
public class CreateGridPanel extends guiPanel {
	private static final long serialVersionUID = 1L;

	private final JTabbedPane d_tabs = new JTabbedPane();

	public CreateGridPanel() {
		super(new BorderLayout(0, 12));
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
	}

	/**
	 * Shows the header over the panels, each under its name.
	 */
	protected void setPanels(guiPanel[] panels, guiPanel header, String[] names) {
		// Both are emptied first, so each call replaces the header and panels instead of adding to
		// them. names needs an entry for each panel.
		removeAll();
		d_tabs.removeAll();
		for (int i = 0; i < panels.length; i++)
			d_tabs.addTab(names[i], panels[i]);
		add(header, BorderLayout.NORTH);
		add(d_tabs, BorderLayout.CENTER);
	}

	/** The index of the panel chosen. */
	public int getSelection() {
		// JTabbedPane gives -1 when there are no panels.
		return d_tabs.getSelectedIndex();
	}

	/** Chooses the panel of the index. */
	public void setSelection(int ix) {
		d_tabs.setSelectedIndex(ix);
	}
}
