/*
 * Dialog that lets the user pick the active reaction from a list, or None. buildCombo puts a null
 * entry first, wraps every entry in a RefWrapper and selects the entry identical to the current
 * active reaction. The renderer writes each entry as HTML text, showing None in italics and the
 * current active reaction in bold, with names from the caller's nameMapper. getSelectedReac
 * unwraps the chosen entry.
 */
package eltabex.gui.reaction;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.reaction.Reaction;
import eltabex.util.RefWrapper;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

public class SetActiveReacDlg extends guiDialog {

    private static final long serialVersionUID = 2139970846970882168L;

    private final guiComboBox<RefWrapper<Reaction>> d_combo;

    public SetActiveReacDlg(final List<Reaction> reacs,
            final Function<Reaction, String> nameMapper, final Reaction active) {
        super(Application.getApp().getMainFrame(), Intl.intl("Set Active Reaction"),
                9);

        d_combo = buildCombo(reacs, nameMapper, active);

        final guiLabel lab1 = new guiLabel(
                Intl.intl("Please set an active reaction:"));
        final guiLabel lab2 = new guiLabel(Intl.intl("Reaction:"));

        final guiPanel dpane = getDialogPane();

        dpane.setLayout(new GridBagLayout());

        GridBagUtil.add(dpane, lab1, 0, 0, 2, 1, 0, 0, 12,
                0, 2, 1.0, 0.0,
                17);
        GridBagUtil.add(dpane, lab2, 0, 1, 1, 1, 0, 0, 0,
                12, 0, 0.0, 0.0,
                17);
        GridBagUtil.add(dpane, d_combo, 1, 1, 1, 1, 0, 0,
                0, 0, 2, 1.0, 0.0);
        GridBagUtil.addGlue(dpane);
    }

    private guiComboBox<RefWrapper<Reaction>> buildCombo(
            final List<Reaction> reacs,
            final Function<Reaction, String> nameMapper, final Reaction active) {
        int ix = -1;
        // A copy of reacs gets null at index 0, so the caller's list is left unchanged and None is
        // the first choice.
        final List<Reaction> nullwrap = new ArrayList<Reaction>(reacs);
        nullwrap.add(0, null);
        
        // The index is found by identity, not equals. Example: reacs [A, B] with active B gives
        // [null, A, B] and ix 2; an active of null gives ix 0; an active that is not in the list
        // leaves ix at -1.
        for (int i = 0; i < nullwrap.size(); i += 1) {
            if (nullwrap.get(i) == active) {
                ix = i;
                break;
            }
        }

        // Every entry, including the leading null, is wrapped in a RefWrapper before it goes into
        // the combo.
        final guiComboBox<RefWrapper<Reaction>> combo = new guiComboBox<RefWrapper<Reaction>>(
                (Collection<RefWrapper<Reaction>>) nullwrap.stream()
                        .map(i -> new RefWrapper<Reaction>(i))
                        .collect(Collectors.toList()));
        // The renderer gets the same active reaction, so the entry selected at start is also the
        // one drawn in bold.
        combo.setRenderer(new ReactionListCellRenderer(active, nameMapper));
        combo.setSelectedIndex(ix);

        return combo;
    }

    public Reaction getSelectedReac() {
        // Unwraps the obj field of the selected entry; a null result means None was chosen.
        return ((RefWrapper<Reaction>) d_combo.getSelectedItem()).obj;
    }
    
    /**
     * Renderer that replaces the text of each combo entry with HTML built from the wrapped
     * reaction and the reaction that was active when the dialog opened.
     */
    private static class ReactionListCellRenderer extends DefaultListCellRenderer {
        
        private static final long serialVersionUID = -6041394035117475920L;
        
        private final Reaction d_active;
        private final Function<Reaction, String> d_nameMapper;
        
        public ReactionListCellRenderer(final Reaction active, final Function<Reaction, String> nameMapper) {
            d_active = active;
            d_nameMapper = nameMapper;
        }
        
        @Override
        public Component getListCellRendererComponent(final JList list,
                final Object value, final int index, final boolean isSelected,
                final boolean cellHasFocus) {
            // The default renderer runs first, setting colours and selection state; only the text
            // is replaced afterwards.
            super.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);

            final String none = Intl.intl("None");
            final String active = Intl.intl("Active");

            final Reaction react = ((RefWrapper<Reaction>) value).obj;

            // Four cases follow from whether the entry is None and whether it is the active one.
            // None is italic, and also bold when no reaction is active. A reaction shows its
            // mapped name, and when it is the active one it is bold with the translated Active
            // label added; for example, active B shows as B (Active) in bold.
            if (react == null && react == d_active) {
                setText(String.format("<html><i><b>%s</b></i>", none));
            } else if (react == null && react != d_active) {
                setText(String.format("<html><i>%s</i>", none));
            } else if (react != null && react == d_active) {
                setText(String.format("<html><b>%s (%s)</b>",
                        d_nameMapper.apply(react), active));
            } else if (react != null && react != d_active) {
                setText(String.format("<html>%s", d_nameMapper.apply(react)));
            }

            return this;
        }
    }
}
