/*
 * Lists the surfaces of a SurfaceManager in a PyroComboBox and replaces its cell renderer. The new
 * renderer shows predefined surfaces in a plain font and all other surfaces in bold, adds each
 * surface's tree-view icons, and dims cells whenever the combo box is disabled.
 */
package eltabex.gui.comboboxes;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

/**
 * guiComboBox with a list of surfaces that can be chosen.
 */
public class SurfaceComboBox extends PyroComboBox<Surface> {

    private static final long serialVersionUID = 7715103452632457968L;

    public SurfaceComboBox(final SurfaceManager mgr, final Surface defaultMat) {
        super(mgr, defaultMat, Surface.class);
    }

    /**
     * Overrides the renderer factory so that every cell is drawn by MaterialCellRenderer.
     */
    @Override
    protected ListCellRenderer createRenderer() {
        return new MaterialCellRenderer();
    }

    private class MaterialCellRenderer extends UniqueObjCBRenderer {

        private static final long serialVersionUID = 816828011858960319L;

        private Font d_predefFont;

        private Font d_normalFont;

        private MaterialCellRenderer() {
            super();

            d_predefFont = new Font("Sans Serif", Font.PLAIN, 11);
            d_normalFont = new Font("Sans Serif", Font.BOLD, 11);
        }

        @SuppressWarnings({ "null", "synthetic-access" })
        @Override
        public Component getListCellRendererComponent(final JList list, final Object value, final int index,
            final boolean isSelected, final boolean cellHasFocus) {

            // The superclass call runs first, so its text and colours are in place before the
            // font, icon and enabled state are set below.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // The cast assumes any non-null value is a Surface. A null value returns the cell just
            // as the superclass left it.
            final Surface smat = (Surface)value;
            if(smat == null) {
                return this;
            }

            if(smat.isPredefined()) {
                setFont(d_predefFont);
            } else {
                setFont(d_normalFont);
            }

            final TVEntryPoint ep = TVEntryPoints.ep(smat);
            if(ep != null) {
				// The icons array is read as a pair: index 0 is the normal icon and index 1 the
				// disabled icon.
				final Icon[] icons = ep.getIcons(EltaBex.getApp().getMediator(), smat);
                setIcon(icons[0]);
                setDisabledIcon(icons[1]);
            }

            // Each cell follows the enabled state of the owning combo box, so a disabled box shows
            // the disabled icons.
            setEnabled(SurfaceComboBox.this.isEnabled());
            return this;
        }
    }
}
