package eltabex.gui.comboboxes;

import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;

/**
 * guiComboBox with a list of reactions that can be chosen.
 */
public class ReactionComboBox extends PyroComboBox<Reaction> {

    private static final long serialVersionUID = 5057208196792034745L;

    /**
     * Passes Reaction.class to PyroComboBox along with the manager and the given reaction.
     */
    public ReactionComboBox(final ReactionList mgr, final Reaction defaultReaction) {
        super(mgr, defaultReaction, Reaction.class);
    }
}
