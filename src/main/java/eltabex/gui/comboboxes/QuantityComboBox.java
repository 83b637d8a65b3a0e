package eltabex.gui.comboboxes;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.ANameSorter;
import eltabex.util.Util;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

//--------------------------------------------------------------------------------------------------

/**
 * This combo box shows a list of quantities to the user. It uses a mediator
 * to determine which objects are eligible to be combined via quantities. The
 * {@linkplain Predicate} specifies a property that an item on the list must have
 * to appear in the list.
 * <p>
 * Two types of quantities are shown: objects and constants. An object quantity
 * refers to a specific property of an actual object in the simulation - e.g. the
 * temperature of Sensor #3. The combo box handles this in one of two ways.
 *
 * @see IQuantity
 * @see ObjectQuantity
 */
public class QuantityComboBox extends guiComboBox<IQuantity> {

    private static final long serialVersionUID = -4971250756057794463L;

    /** String that appears as the first item in the list indicating 'nothing selected'. */
    private final String d_nullName;

    /**
     * A set of all object-based quantities that have been imported.
     * These appear directly in the combo box.
     */
    private final Set<ObjectQuantity> d_importedObjMsrs = new LinkedHashSet<>();

    /**
     * Boolean flag indicating whether object quantities are listed individually. When false,
     * they are grouped based on category under a single '[... Quantity]...' entry in the list.
     */
    private boolean d_expandObjMsrs;

    /**
     * Condition that an item must have to appear in this combo box.
     */
    private Predicate<Quantity> d_filter;

    /**
     * Constructor.
     */
    public QuantityComboBox() {
        this(Filters.acceptAll(Quantity.class));
    }

    /**
     * @see #QuantityComboBox(Predicate)
     */
    public QuantityComboBox(final int legalResults, final QuantityType... resultTypes) {
        this(new QuantityUtil.TypeFilter(legalResults, resultTypes));
    }

    /**
     * Constructor.
     *
     * @param filter Condition that an item must have to appear in this list.
     */
    public QuantityComboBox(final Predicate<Quantity> filter) {
        this(null, filter);
    }

    /**
     * Constructor.
     *
     * @param nullText Text that should appear in the combo box as a blank entry
     *        (meaning nothing is selected). null indicates no option to select nothing.
     * @param filter Condition that an object-based quantity must have to be
     *    included in this combo box.
     */
    public QuantityComboBox(final String nullText, final Predicate<Quantity> filter) {
        d_nullName = nullText;
        d_filter = filter;

        setMaximumRowCount(12);
        d_expandObjMsrs = false;
        // The model is still empty here, so the selection passed in is null. With a null name that
        // placeholder stays selected; without one, the first quantity in the rebuilt list is
        // chosen.
        updateList((IQuantity)getSelectedItem());

        // The list holds three kinds of rows: the null placeholder, quantities and grouped
        // entries, and JSeparator components.
        final ListCellRenderer renderer = new DefaultListCellRenderer () {

			private static final long serialVersionUID = 39318149364329461L;

			@Override
            public Component getListCellRendererComponent(final JList list,
                    Object value, final int index, final boolean isSelected,
                    final boolean cellHasFocus) {

                // Separators are themselves components, so they are drawn as they are instead of
                // as text.
                if(value instanceof Component) {
                    return (Component)value;
                }

                super.getListCellRendererComponent(list, value, index,
                    isSelected, cellHasFocus);

                final String s;
                if(value == null) {
                    // With no null name, a null value keeps the blank text the default renderer
                    // just set.
                    if(d_nullName == null) {
                        return this;
                    }
                    s = d_nullName;
                } else if(value instanceof IQuantity) {
                    final IQuantity msr = (IQuantity)value;
                    s = msr.getDescription();
                } else {
                    // Grouped entries reach this branch, so their toString text (the "[...
                    // Quantity]..." label) is what the user sees.
                    s = value.toString();
                }

                setText(s);
                return this;
            }
        };

        setRenderer(renderer);

        // Do some sizing!
        setMinimumSize(getPreferredSize());
    }

    /**
     * Returns the condition that an item in this combo box must have to appear
     * in this combo box.
     *
     * @see #setFilter(Predicate)
     */
    public Predicate<Quantity> getFilter() {
        return d_filter;
    }

    /**
     * Sets the condition that an item in this combo box must have to appear in this combo box.
     */
    public void setFilter(final Predicate<Quantity> pred) {
        // This compares identity only, so a different predicate instance that behaves the same
        // still rebuilds the list.
        if(pred == d_filter) {
            return;
        }
        d_filter = pred;
        updateList((IQuantity)getSelectedItem());
    }

    /**
     *  Sets whether the combo box should expand the object-based quantity
     *  options, so that every available object quantity appears directly in this
     *  combo list. By default, one '[... Quantity]...' entry per category is
     *  displayed; choosing it opens a dialog where the specific quantity and
     *  objects are chosen.
     * @param val Whether to enable or disable this functionality.
     */
    public void setObjectMsrsExpanded(final boolean val) {
        if(d_expandObjMsrs == val) {
            return;
        }

        d_expandObjMsrs = val;
        updateList((IQuantity)getSelectedItem());
    }

    /**
     * Replaces the whole model with a fresh default list, then selects desiredVal if the list
     * contains it (by equals). Otherwise it selects the first quantity, skipping the null
     * placeholder, grouped entries and separators, or null if the list has no quantity.
     */
    protected void updateList(final IQuantity desiredVal) {

        // Read before setModel, because replacing the model discards the old selection.
        final IQuantity oldVal = (IQuantity)getSelectedItem();
        final List<Object> vals = new ArrayList<>();
        if(d_nullName != null) {
            vals.add(null);
        }
        vals.addAll(getDefaultList());
        setModel(new DefaultComboBoxModel<>(vals.toArray(new Object[vals.size()])));
        if(!vals.contains(desiredVal)) {
            IQuantity selectIt = null;
            for(final Object ob : vals) {
                if(ob instanceof IQuantity) {
                    selectIt = (IQuantity)ob;
                    break;
                }
            }
            // If no IQuantity is present, this selects null.
            setSelectedItem(selectIt);
        } else if(theUtil.equal(desiredVal, oldVal)) {
            // Don't fire events
            final ActionListener[] aListeners = getActionListeners();
            final ItemListener[] iListeners = getItemListeners();
            for(final ActionListener aListener : aListeners) {
                removeActionListener(aListener);
            }
            for(final ItemListener iListener : iListeners) {
                removeItemListener(iListener);
            }
            setSelectedItem(desiredVal);
            for(final ActionListener aListener : aListeners) {
                addActionListener(aListener);
            }
            for(final ItemListener iListener : iListeners) {
                addItemListener(iListener);
            }
        } else {
            setSelectedItem(desiredVal);
        }

        // The list contents can change the combo's preferred width, so the window is resized to
        // match.
        final Window parent = SwingUtilities.getWindowAncestor(this);
        if(parent != null) {
            parent.pack();
        }
    }

    /**
     * Overrides super so that when object quantities are selected, they are
     * also added to the list, and selecting a grouped entry opens a dialog
     * to choose the specific quantity.
     */
    @Override
    public void setSelectedItem(final Object anObject) {

        // Handle requests to edit quantity entry point.
        if(anObject instanceof ObjectQuantEntry) {
            // A grouped entry is never itself selected. It opens a dialog, and if the dialog is
            // cancelled the current selection stays.
            final ObjQuantDlg dlg = new ObjQuantDlg(this, (ObjectQuantEntry)anObject, d_filter);
            // The popup is closed before the modal dialog blocks, so it is not left open behind
            // it.
            setPopupVisible(false);
            if(dlg.doModal() == 1) {
                // The user could've selected the same quantity the second time around. If so, this
                // should force an actionEvent even though the final output has not changed.
                setSelectedItem(dlg.saveData());
            }
        } else if(anObject instanceof ObjectQuantity) {
            // A quantity not seen before is added to the imported set and the list is rebuilt.
            // updateList then calls back in here, where add returns false and the quantity is
            // simply selected, which ends the recursion.
            if(d_importedObjMsrs.add((ObjectQuantity)anObject)) {
                updateList((ObjectQuantity)anObject);
            } else {
                super.setSelectedItem(anObject);
            }
        } else if(!(anObject instanceof Component)) {
            // Components such as separators don't affect the selection.
            super.setSelectedItem(anObject);
        }
    }

    /**
     * Returns a list of default data that will appear in this combo box.
     * The returned list may contain IQuantity objects, grouped object quantity entries
     * and Components.
     */
    protected Collection<?> getDefaultList() {
        // Insertion order is the display order: object entries, imported quantities, then
        // constants. The set drops duplicates, so an imported quantity already in the expanded
        // list appears only once, at its first position.
        final Set<Object> defaultData = new LinkedHashSet<>();

        /* If object quantities are expanded, then create
         * the full list of object data. If not, then just group it up
         * for efficiency and readability.
         */
        if(d_expandObjMsrs) {
            // Expanded mode lists every filtered object quantity individually and uses no
            // separator after them.
            defaultData.addAll(QuantityUtil.generateAllObjectQuanties(EltaBex.getApp().getMediator(), d_filter, true));
        } else {
            final List<ObjectQuantEntry> objData = getCollapsedObjectEntries();
            if(!objData.isEmpty()) {
                defaultData.addAll(objData);
                // The separator is added only when at least one grouped entry exists.
                defaultData.add(new JSeparator());
            }
        }

        // Put in any quantities that have been manually imported.
        if((d_importedObjMsrs != null) && !d_importedObjMsrs.isEmpty()) {
            // Imported quantities are listed without applying d_filter.
            defaultData.addAll(d_importedObjMsrs);
            defaultData.add(new JSeparator());
        }

        // Always include constant quantities
        defaultData.addAll(QuantityUtil.generateStaticQuantities(d_filter, true));

        return defaultData;
    }

    /**
     * Returns data for all object quanties grouped by category, in alphabetical order.
     * Each entry represents a different quantity type, such as 'Furnace Temperature'. If there
     * are no available quantities of a certain type, that entry will <i>not</i> appear in the list.
     * @return List of object quantities. Usually one ObjectQuantEntry per quantity type; if there are
     *         no available quantities for a certain type, it will be absent.
     */
    private List<ObjectQuantEntry> getCollapsedObjectEntries() {

        // Create an aggregated map that groups data based on category (e.g. 'Furnace Temperature').
        final Map<String, Collection<Quantity>> fromType = QuantityUtil.groupObjQuantities();

        // Don't use a quantity if no arguments are valid - e.g. it isn't valid to look at the
        // temperature of a Boundary because none are available.
        final Predicate<Quantity> hasValidArgs = new Predicate<Quantity>() {
            // A quantity with zero arguments always passes.
            @Override
			public boolean test(final Quantity quantity) {
                for(int q = 0; q < quantity.getNumArgs(); ++q) {
                    if(QuantityUtil.getValidArguments(EltaBex.getApp().getMediator(), quantity, q).isEmpty()) {
                        return false;
                    }
                }
                return true;
            }
        };
        // d_filter must not be null here. The grouped path calls a method on it, while the
        // expanded path does not.
        final Predicate<Quantity> totalPred = d_filter.and(hasValidArgs);

        // Create new entry objects from the grouped collections.
        final List<ObjectQuantEntry> items = new ArrayList<>();

        for(final Map.Entry<String, Collection<Quantity>> oneEntry : fromType.entrySet()) {
            // Filter...
            final Collection<Quantity> filteredType = theUtil.filter(oneEntry.getValue(), totalPred);
            // The filter decides only whether a category appears at all.
            if(filteredType.isEmpty()) {
                continue; // Nothing available.
            }

            // Sort and add.
            final Collection<Quantity> original = QuantityUtil.sort(oneEntry.getValue());
            items.add(new ObjectQuantEntry(original.toArray(new Quantity[original.size()])));
        }

        // Sort the entries by name. Use the name that will actually appear in the GUI.
        Collections.sort(items, new ANameSorter<ObjectQuantEntry>() {
            @Override
            protected String getName(final ObjectQuantEntry object) {
            	return object.comboDesc;
            }
        });

        return items;
    }

    //------------------------------------------------------------------------------------------

    /**
     * Dialog that appears when the user selects the '[XXX Quantity]...' option in the
     * combo box. This leads the user through the specification of the object and type of
     * the new quantity before adding it to the combo.
     */
    private static class ObjQuantDlg extends guiDialog {

        private static final long serialVersionUID = 1891475417110161943L;

        /**
         * Combo box with a list of all available quantities for the entry point.
         */
        private final guiComboBox<Quantity> d_quantCB;

        /**
         * Panel containing all object combo boxes that are required.
         */
        private final ObjectPanel d_objectPnl;

        /**
         * Constructor.
         *
         * @param owner Component that is displaying this combo box.
         * @param quantEntry Quantity entry point from the pseudo-QuantityComboBox.
         * @param filter Used to filter the list of possible quantities for this entry point.
         */
        public ObjQuantDlg(final Component owner, final ObjectQuantEntry quantEntry, final Predicate<Quantity> filter) {
            super(SwingUtilities.getWindowAncestor(owner), Intl.intl("Choose Quantity"), 9);

            // This is the same argument check as hasValidArgs in the combo box. A quantity whose
            // argument has no candidates is left out.
            final Predicate<Quantity> noMissingArgs = new Predicate<Quantity>() {
                @Override
                public boolean test(final Quantity quantity) {
                    for(int q = 0; q < quantity.getNumArgs(); ++q) {
                        if(QuantityUtil.getValidArguments(EltaBex.getApp().getMediator(), quantity, q).isEmpty()) {
                            return false;
                        }
                    }
                    return true;
                }
            };
            // ObjectPanel.update reads this combo's selected quantity, so at least one quantity
            // must survive both filters and this combo must be built before d_objectPnl.
            d_quantCB = new guiComboBox<>(theUtil.filter(Arrays.asList(quantEntry.quantities), filter.and(noMissingArgs)));
            d_quantCB.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = -6557235785954199277L;

				@Override
                public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                        final boolean isSelected, final boolean cellHasFocus) {

                    final Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if(value instanceof Quantity) {
                        setText(((Quantity)value).name);
                    }
                    return c;
                };
            });
            // The listener only runs on later selection changes, after d_objectPnl has been
            // assigned.
            d_quantCB.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent evt) {
                    if(evt.getStateChange() == ItemEvent.SELECTED) {
                        d_objectPnl.update();
                        // A different quantity can need a different number of object combos, so
                        // the dialog rows are rebuilt and the dialog is repacked.
                        updateLayout();
                        pack();
                    }
                }
            });
            d_objectPnl = new ObjectPanel();

            updateLayout();
        };

        /**
         * Clears the dialog pane and lays out one quantity row, followed by one labelled row per
         * required object.
         */
        private void updateLayout() {
            getDialogPane().removeAll();
            final GridBagHelper helper = new GridBagHelper(getDialogPane(), true);

            helper.addRow(Intl.intl("Quantity:"), d_quantCB);

            for(int d = 0; d < d_objectPnl.d_objectLabels.length; ++d) {
                helper.addRow(d_objectPnl.d_objectLabels[d] + ":", d_objectPnl.d_objectCBs[d], 1.0);
            }

            helper.finalizeRows();
        }

        /**
         * Builds the quantity from the chosen objects, passed in argument order.
         */
        public ObjectQuantity saveData() {
            return d_quantCB.getSelectedItem().create(d_objectPnl.saveData());
        }

        //------------------------------------------------------------------------------------------

        /**
         * Pseudo-panel containing combo boxes for all objects that need to be chosen for this
         * quantity.
         */
        @SuppressWarnings("synthetic-access")
        private class ObjectPanel extends guiPanel {
            private static final long serialVersionUID = -3976662525118510111L;

            /** Combo boxes with each of the required pyro-objects displayed. */
            private guiComboBox<? extends IPyroObject>[] d_objectCBs;

            /** Labels indicating the type of each object combo box. */
            private String[] d_objectLabels;

            /**
             * Constructor.
             */
            public ObjectPanel() {
                update();
            }

            public void update() {
                removeAll();

                final GridBagHelper helper = new GridBagHelper(this);

                final Quantity chosenQuant = d_quantCB.getSelectedItem();

                // Will attempt to persist old selections
                final int numOldItems = (d_objectCBs == null) ? 0 : d_objectCBs.length;
                final IPyroObject[] oldObjects = new IPyroObject[numOldItems];
                if(numOldItems > 0) {
                    for(int q = 0; q < d_objectCBs.length; ++q) {
                        oldObjects[q] = d_objectCBs[q].getSelectedItem();
                    }
                }

                // There is one combo per argument, and index q matches requiredTypes[q].
                d_objectCBs = new guiComboBox[chosenQuant.getNumArgs()];
                d_objectLabels = new String[d_objectCBs.length];
                for(int q = 0; q < chosenQuant.getNumArgs(); ++q) {
                    final Collection<?> validResults = QuantityUtil.getValidArguments(
                        EltaBex.getApp().getMediator(), chosenQuant, q);

                    d_objectCBs[q] = new guiComboBox<>(Util.sort(validResults));
                    d_objectCBs[q].setRenderer(new DefaultListCellRenderer() {

						private static final long serialVersionUID = -8989509286590543699L;

						@Override
                        public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                                final boolean isSelected, final boolean cellHasFocus) {

                            final Component c = super.getListCellRendererComponent(
                                list, value, index, isSelected, cellHasFocus);
                            if(value instanceof INamed) {
                                setText(((INamed)value).getName());
                            }
                            return c;
                        }
                    });

                    if(q < oldObjects.length) {
                        // An old object is restored only if it is still valid for the new quantity
                        // at the same position.
                        if(validResults.contains(oldObjects[q])) {
                            d_objectCBs[q].setSelectedItem(oldObjects[q]);
                        }
                    }

                    final Class<?> objType = chosenQuant.requiredTypes[q];
                    // The label comes from the tree-view category name of the required type.
                    d_objectLabels[q] = TVEntryPoints.ep(objType).getCategoryName();
                }

                helper.finalizeRows();
            }

            /**
             * The returned array matches the argument order expected by Quantity.create.
             */
            public IPyroObject[] saveData() {
                final IPyroObject[] vals = new IPyroObject[d_objectCBs.length];
                for(int q = 0; q < vals.length; ++q) {
                    vals[q] = d_objectCBs[q].getSelectedItem();
                }
                return vals;
            }
        }
    }

    //------------------------------------------------------------------------------------------

    /**
     * Entry point used when the user is choosing a quantity for a specific
     * type of pyro-object, such as a Furnace. The selected quantity type will appear
     * for every available item of that type - such as every available Furnace.
     * Used to get rid of clutter.
     */
    private static class ObjectQuantEntry {
        /** Quantities that this entry point will generate once the user specifies certain arguments. */
        public final Quantity[] quantities;

        /** Name of the type that these entries are grouped by, e.g. 'Duct' or 'Surface'. */
        public final String typeName;

        /** Text used to display this entry point in combo boxes. */
        public final String comboDesc;

        /**
         * Constructor.
         * @param quantities Quantities that this entry will create. There must be at least one item.
         */
        public ObjectQuantEntry(final Quantity... quantities) {
            // The array is stored as given. It must hold at least one quantity, or the next lines
            // fail on index 0.
            this.quantities = quantities;

            // Use first entry for type.
            assert quantities[0].category != null;
            this.typeName = quantities[0].category;

            // For a category "Duct" and an unchanged translation, this gives "[Duct Quantity]...".
            this.comboDesc = String.format(Intl.intl("[%s Quantity]..."), typeName);
        }

        @Override
        public String toString() {
            return comboDesc;
        }
    }
}
