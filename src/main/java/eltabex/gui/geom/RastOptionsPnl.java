/*
 * Builds a form of rasterization settings and moves those settings into and out of a
 * RasterizationOptions object. The constructor creates every control, then adds only the sections
 * whose bit is set in the option mask, stacking each section's rows in one GridBagLayout column.
 * The section order is filtering, grouping, block size, thickening, then merging. load and save
 * read and write every control, including those in sections that were never added, so settings in
 * hidden sections still pass through unchanged.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;

import eltabex.Intl;
import eltabex.domain.rasterization.RasterizationOptions;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;

public class RastOptionsPnl extends guiPanel {
    private static final long serialVersionUID = 3650442097395719689L;

    /**
     * Each section flag is a distinct power of two, so flags can be ORed into one mask and tested
     * one bit at a time.
     */
    public static final int OPTION_BLOCK_SIZE = 1;
    public static final int OPTION_GROUPING = 2;
    public static final int OPTION_THICKENING = 4;
    public static final int OPTION_MERGING = 8;
    public static final int OPTION_FILTERING = 16;

    /**
     * Combines all five flags, giving 31; the no-argument constructor passes this to show every
     * section.
     */
    public static final int ALL_OPTIONS = OPTION_BLOCK_SIZE
                                                | OPTION_GROUPING
                                                | OPTION_THICKENING
                                                | OPTION_MERGING
                                                | OPTION_FILTERING;

    /**
     * Bitmask fixed at construction that decides which sections the constructor adds; it plays no
     * part in load or save.
     */
    private final int d_options;
    
    private final guiRadioButton d_useGroups, d_useComposites;
    private final guiRadioButton d_smallBlocks, d_largeBlocks;
    private final guiRadioButton d_perObjThicken, d_forceThicken;
    private final guiRadioButton d_rasterizeAll, d_rasterizeUnaligned;
    private final guiCheckBox d_mergeIdentical;
    private final guiCheckBox d_sepDisconnected;
    private final guiCheckBox d_ignoreNames;

    public RastOptionsPnl() {
        this(ALL_OPTIONS);
    }

    /**
     * Every control is created whatever the mask holds, so load and save never meet a null field.
     * For example, options = OPTION_GROUPING | OPTION_MERGING (10) adds only the grouping pair and
     * the three merge check boxes.
     */
    public RastOptionsPnl(int options) {
        super(new GridBagLayout());

        d_options = options;

        d_rasterizeUnaligned = new guiRadioButton(Intl.intl("Rasterize only non axis-aligned objects."));
        d_rasterizeUnaligned.setToolTipText(Intl.intl("This option allows only non axis-aligned objects to be converted, which may be faster."));

        d_rasterizeAll = new guiRadioButton(Intl.intl("Rasterize all objects"));
        d_rasterizeAll.setToolTipText(Intl.intl("This option forces all obstructions and holes to be rounded to a grid cell boundary.  This option may slow block conversion."));

        d_largeBlocks = new guiRadioButton(Intl.intl("Allow resulting blocks to span multiple mesh cells."));
        d_largeBlocks.setToolTipText(Intl.intl("This option reduces the number of resulting blocks."));
        d_smallBlocks = new guiRadioButton(Intl.intl("Force blocks to be no larger than one grid cell thick."));
        d_smallBlocks.setToolTipText(Intl.intl("This option results in many blocks being created."));

        d_perObjThicken = new guiRadioButton(Intl.intl("Allow thin obstructions."));
        d_perObjThicken.setToolTipText(Intl.intl("This option allows resulting blocks to be thin (if appropriate) unless the THICKEN flag is set on the originating obstruction."));
        d_forceThicken = new guiRadioButton(Intl.intl("Force all obstructions to be thickened."));
        d_forceThicken.setToolTipText(Intl.intl("This option forces all resulting blocks to be at least one grid cell thick."));

        d_useComposites = new guiRadioButton(Intl.intl("Group blocks into composite objects."));
        d_useComposites.setToolTipText(Intl.intl("This option reduces the number of resulting objects, but each object must be \"exploded\" to edit the blocks."));
        d_useGroups = new guiRadioButton(Intl.intl("Create an object for each block and add to a group."));
        d_useGroups.setToolTipText(Intl.intl("This option creates many objects, but requires no additional steps to edit the individual blocks."));

        d_mergeIdentical = new guiCheckBox(Intl.intl("Merge objects with identical properties."));
        d_mergeIdentical.setToolTipText(Intl.intl("This option eliminates overlapping blocks when objects with identical properties overlap."));
        d_sepDisconnected = new guiCheckBox(Intl.intl("Separate disjoint objects."));
        d_ignoreNames = new guiCheckBox(Intl.intl("Ignore names while merging."));
        // The two follow-up check boxes are passed to LinkStatus together with the merge box they
        // qualify.
        LinkStatus.link(d_mergeIdentical,
                new Component[] { d_sepDisconnected, d_ignoreNames });

        // Row 0 is never filled: addOption and the merging block pre-increment before placing, so
        // the first component lands in row 1.
        int row = 0;
        if (testOption(OPTION_FILTERING)) {
            row = addOption(0, Intl.intl("Conversion Filtering"),
                            d_rasterizeUnaligned, d_rasterizeAll);
        }
        if (testOption(OPTION_GROUPING)) {
            row = addOption(row, Intl.intl("Grouping"),
                            d_useComposites, d_useGroups);
        }
        if (testOption(OPTION_BLOCK_SIZE)) {
            row = addOption(row, Intl.intl("Block Size"),
                            d_largeBlocks, d_smallBlocks);
        }
        if (testOption(OPTION_THICKENING)) {
            row = addOption(row, Intl.intl("Thickening"),
                            d_perObjThicken, d_forceThicken);
        }
        if (testOption(OPTION_MERGING)) {
            // The two boxes below use 18 in the slot where this box uses 0, which is the same slot
            // addOption uses to set radio buttons apart from their title.
            GridBagUtil.add(this, d_mergeIdentical, 0, ++row, 1, 1, 0, 0,
                            6, 0,
                            GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_sepDisconnected, 0, ++row, 1, 1, 0, 18,
                            6, 0,
                            GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_ignoreNames, 0, ++row, 1, 1, 0, 18,
                            6, 0,
                            GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);
        }
        GridBagUtil.addGlue(this);
    }

    /**
     * Adds a set of rasterization options, where only one can be chosen as the
     * default.  This is done by simply making a radio button and tracking which
     * one is selected.
     * @param row Row number to add option at
     * @param title Title for this set of options
     * @param on Option to mark as the default
     * @param off Option to make not the default
     * @return Updated row number for continuing to add items
     */
    private int addOption(int row, String title, guiRadioButton on, guiRadioButton off) {
        // Pairs the two radio buttons in a button group; the group object is not stored in a
        // field.
        new guiButtonGroup(new AbstractButton[] { on, off });

        TitleSeparator title2 = new TitleSeparator(title);
        // Uses three rows per call: title, then on, then off. With row = 0 they go to rows 1, 2
        // and 3, and 3 is returned so the next section starts at row 4.
        GridBagUtil.add(this, title2, 0, ++row, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, on, 0, ++row, 1, 1, 0, 12, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, off, 0, ++row, 1, 1, 0, 12, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);

        return row;
    }

    private boolean testOption(int option) {
        // True only when every bit of option is set in the mask; for example, mask 10 with option
        // 4 gives 10 & 4 = 0, so thickening is skipped.
        return (d_options & option) == option;
    }

    /**
     * rastOpts must not be null. Each boolean picks one button of its pair; for example,
     * geomGroups = true selects the composite button and false selects the group button.
     */
    public void load(RasterizationOptions rastOpts) {
        loadPref(rastOpts.largeBlocks, d_largeBlocks, d_smallBlocks);
        loadPref(rastOpts.geomGroups, d_useComposites, d_useGroups);
        loadPref(rastOpts.forceThicken, d_forceThicken, d_perObjThicken);
        loadPref(rastOpts.rasterizeAligned, d_rasterizeAll,
                 d_rasterizeUnaligned);
        d_mergeIdentical.setSelected(rastOpts.mergeIdentical);
        d_sepDisconnected.setSelected(rastOpts.separateDisconnected);
        d_ignoreNames.setSelected(rastOpts.ignoreMergeNames);
    }

    /**
     * Only ever calls setSelected(true) on one button. Clearing the other button depends on the
     * pair's button group.
     */
    private static void loadPref(boolean on, guiRadioButton onButton, guiRadioButton offButton) {
        if (on) {
            onButton.setSelected(true);
        }
        else {
            offButton.setSelected(true);
        }
    }

    public RasterizationOptions save() {
        // The first argument is the constant true rather than a control's state. The other seven
        // values are read from the "on" button or check box of each setting, in the order the
        // RasterizationOptions constructor takes them.
        return new RasterizationOptions(true, d_largeBlocks.isSelected(),
                                        d_mergeIdentical.isSelected(),
                                        d_sepDisconnected.isSelected(),
                                        d_ignoreNames.isSelected(),
                                        d_forceThicken.isSelected(),
                                        d_useComposites.isSelected(),
                                        d_rasterizeAll.isSelected());
    }
}
