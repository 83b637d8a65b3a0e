/*
 * Renders each tree node as a label whose text, tooltip, font, icons and enabled state all come
 * from a TVEntryPoint obtained for the node object through TVEntryPoints.
 * getTreeCellRendererComponent lets DefaultTreeCellRenderer apply selection and focus styling
 * first, then overwrites the content with decorateLabel. decorateLabel is static and takes any
 * JLabel, so other components can decorate their labels the same way.
 */
package eltabex.treeview;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import eltabex.PyroMod;

public class PyroTreeCellRenderer extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 4780035454933164803L;

    // <editor-fold desc="Fields">//=====================================================================
    private final PyroTreeView d_treeView;

    private final PyroMod d_mediator;
    //</editor-fold>

    /**
     * Construct a renderer object with the specified mediator.
     */
    public PyroTreeCellRenderer(final PyroTreeView owningTreeView, final PyroMod mediator) {
        super();
        d_treeView = owningTreeView;
        d_mediator = mediator;
    }

    @Override
	public Component getTreeCellRendererComponent(
                        final JTree tree,
                        final Object value,
                        final boolean sel,
                        final boolean expanded,
                        final boolean leaf,
                        final int row,
                        final boolean hasFocus) {

        // An empty string is passed instead of the node so the superclass only sets up selection,
        // focus and default icon state; decorateLabel replaces the text right after.
        super.getTreeCellRendererComponent(tree, "", sel, expanded, leaf, row, hasFocus);

        decorateLabel(d_mediator, this, value);

        // The same label instance serves every row, so decorateLabel must reset every property on
        // each call or values from the previous row would remain.
        return this;

    }

    public static void decorateLabel(final PyroMod mediator, final JLabel label, final Object obj) {

        final TVEntryPoint ep = TVEntryPoints.ep(obj);

        label.setText(ep.getDisplayName(obj));

        final String tooltip = ep.getTooltip(obj);
        if (!tooltip.isEmpty()) {
            label.setToolTipText(tooltip);
        } else {
            // Null rather than an empty string removes the tooltip, so rows without tooltip text
            // show no tooltip popup.
            label.setToolTipText(null);
        }

        label.setFont(ep.getFont(mediator, obj));

        // The array needs at least two entries: index 0 is the normal icon and index 1 the icon
        // Swing shows while the label is disabled.
        final Icon icons[] = ep.getIcons(mediator, obj);

        label.setIcon(icons[0]);
        label.setDisabledIcon(icons[1]);

        // The non-short-circuit & calls both isEnabled and isVisible on every render. The label is
        // disabled, and so shows icons[1], when either one returns false.
        label.setEnabled(ep.isEnabled(mediator, obj) & ep.isVisible(mediator, obj));

    }
}
