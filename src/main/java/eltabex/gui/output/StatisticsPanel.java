/*
 * Builds and drives a Swing editor for one measurement statistic. It has a read-only quantity
 * field, four radio buttons that choose volume, area, point or line statistics, a checkbox per
 * statistic, one card of geometry inputs per category, and an Advanced tab for custom properties.
 * init fills the widgets from a statistic, caches per quantity which output IDs QuantityUtil
 * reports as computable, and enables only those checkboxes. Radio-button changes go through
 * itemStateChanged, which re-enables the chosen category's checkboxes, clears the rest and swaps
 * the geometry card. save runs directly from preview or inside a task from commit, and writes back
 * the enabled, checked IDs plus a geometry built from the card that d_currentCard names.
 */
package eltabex.gui.output;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.StatGeom;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.geom.Geometry;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.comboboxes.GridComboBox;
import eltabex.gui.geom.AABoxGeomEditor;
import eltabex.gui.geom.AARectangleEditor;
import eltabex.gui.geom.Point3DPanel;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.IntVR;

/**
 * Editor panel for editing instances of
 * MeasurementStat. Provides the ability to edit
 * measured quantity, the statistics to compute, the geometry for the
 * measurement, and custom properties.
 * 
 */
public class StatisticsPanel extends guiPanel implements IEditor<IMeasurementStat>,
        ItemListener {
    
    private static final long serialVersionUID = 5078624111651396306L;
    
    /**
     * Source of the mesh list; it is read only to decide whether whole-mesh recording can be
     * offered.
     */
    private final GridList d_gridManager;
    
    // measurement
    private final guiTextField d_msrField;
    
    // radio buttons to choose output on volume/area/point/line types
    private final guiRadioButton d_volumeStatsRB;
    private final guiRadioButton d_areaStatsRB;
    private final guiRadioButton d_pointStatsRB;
    private final guiRadioButton d_devcArrayRB;
    /**
     * One checkbox per UIStatistic, keyed by the enum. LinkedHashMap keeps declaration order,
     * which sets both the layout order of the checkboxes and the order in which save writes their
     * IDs.
     */
    private final LinkedHashMap<UIStatistic, StatBtn> d_stats;
    
    // select recording geom - mesh or box
    private final guiRadioButton d_boxRB;
    /**
     * Chooses between the box editor and the mesh combo inside the volume card; save reads it only
     * when the volume card is the current one.
     */
    private final guiRadioButton d_gridRB;
    private final GridComboBox d_gridCombo;
    
    // geom selector panel
    private final AABoxGeomEditor d_boxPanel;

    // area geom selector panel
    private final AARectangleEditor d_rectPanel;

    // point geom selection panel
    private final Point3DPanel d_pointPanel;
    
    // subpanel for entering properties for a line segment
    private final LinearArrayGeomEditor d_lineSegPanel;
    
    // geom selector panel
    private final guiPanel d_geomPanel;
    
    // layout manager for geom panel
    private final CardLayout d_geomLayout;
    
    // current selected card in geom panel
    private String d_currentCard;
    
    /**
     * Advanced tab; it is loaded and saved with the same statistic object as the other widgets.
     */
    private final CustomFDSPanel d_customProps;
    
    /**
     * Cache from quantity to the output IDs that QuantityUtil.canOutputAll allowed for it. init
     * fills it the first time a quantity is seen, and updateEnabledStats reads it. init(null)
     * stores an empty list under the null key.
     */
    private LinkedHashMap<IQuantity, ArrayList<Integer>> d_quantities;
    
    // currently-selected measurement
    private IQuantity d_currMsr;
    
    /*
     * Tags used by the CardLayout to determine which card is being
     * shown.  Each card-holder panel is labeled with one of these
     * constants.
     */
    private static final String CARD_VOL = "CV";
    private static final String CARD_AREA = "CA";
    private static final String CARD_POINT = "CP";
    private static final String CARD_LINE = "CL";
    
    /**
     * Category codes held in UIStatistic.statType and passed to setSelectedForType; STAT_TYPE_NONE
     * marks an entry with no category and is skipped wherever the statistics are listed.
     */
    private static final int STAT_TYPE_POINT = 0;
    private static final int STAT_TYPE_AREA = 1;
    private static final int STAT_TYPE_VOLUME = 2;
    private static final int STAT_TYPE_LINE = 3;
    private static final int STAT_TYPE_NONE = 4;
    
    /**
     * Reverse lookup from output ID (quantType) to its UIStatistic, used to turn the IDs stored in
     * a statistic back into checkboxes. The IDs declared in UIStatistic are distinct powers of
     * two, so no put overwrites another entry.
     */
    private static final Map<Integer, UIStatistic> UIStatTable = new HashMap<Integer, UIStatistic>();
    
    static {
        Stream.of(UIStatistic.values()).forEach(i -> UIStatTable.put(i.getQuantType(), i));
    }
    
    
    /**
     * Builds all widgets, lays out the Properties and Advanced tabs, and ends with init(null) so
     * the panel starts disabled with every statistic checkbox off. The volume radio button and the
     * box option are preselected before any statistic loads. The radio listeners are attached
     * after that first selection, so it raises no callback.
     */
    public StatisticsPanel(final PyroMod fds) {
        d_gridManager = fds.getGridManager();
        d_quantities = new LinkedHashMap<>();
        d_currMsr = null;
        
        // measurement panel
        d_volumeStatsRB = new guiRadioButton(Intl.intl("Volume Statistics"));
        d_areaStatsRB = new guiRadioButton(Intl.intl("Area Statistics"));
        d_pointStatsRB = new guiRadioButton(Intl.intl("Point Statistics"));
        d_devcArrayRB = new guiRadioButton(Intl.intl("Line Statistics"));
        guiUtil.group(d_volumeStatsRB, d_areaStatsRB, d_pointStatsRB,
                d_devcArrayRB);
        d_volumeStatsRB.setSelected(true);
        d_volumeStatsRB.addItemListener(this);
        d_areaStatsRB.addItemListener(this);
        d_pointStatsRB.addItemListener(this);
        d_devcArrayRB.addItemListener(this);
        
        d_msrField = new guiTextField();
        // Don't allow user to change the measurement
        d_msrField.setEnabled(false);
        d_msrField.setColumns(30);
        
        // geom panel
        d_boxRB = new guiRadioButton(Intl.intl("Record in a volume:"));
        d_gridRB = new guiRadioButton(Intl.intl("Record in an entire mesh:"));
        d_gridCombo = new GridComboBox(fds.getGridManager());
        TitleSeparator geomTitle = new TitleSeparator(Intl
                .intl("Recording Area"));
        d_boxPanel = new AABoxGeomEditor(false, true /*
                                                         * enableSelectOnMap
                                                         */);
        d_rectPanel = new AARectangleEditor(false);
        d_pointPanel = new Point3DPanel(Intl.intl("Recording Location"));

        d_lineSegPanel = new LinearArrayGeomEditor();
        
        new guiButtonGroup(d_gridRB, d_boxRB);
        LinkStatus.link(d_gridRB, d_gridCombo);
        LinkStatus.link(d_boxRB, d_boxPanel);
        
        d_stats = new LinkedHashMap<>();
        
        // Each statistic whose category is not STAT_TYPE_NONE gets a checkbox here. Its output ID
        // is the enum's quantType, which is what init, setSelectedForType and save compare
        // against.
        Stream.of(UIStatistic.values()).filter(i -> i.getStatType() != STAT_TYPE_NONE)
            .forEach(i -> addStatBtn(new guiCheckBox(i.getDisplayName()), i));
            
        // stat panel
        final guiPanel statsPanel = new guiPanel(new MigLayout("wrap 3",
                "[][]15[]"));
        statsPanel.add(new guiLabel(Intl.intl("Quantity:")),
                "gapbottom 11, gaptop 11");
        statsPanel.add(d_msrField, "span");
        
        // This adds a group of statistics buttons filtered from passed
        // list
        final Consumer<List<StatBtn>> addToGroup = (List<StatBtn> btns) -> {
            // Even-index buttons get "gapleft 18, span 2", odd ones get no constraints, and the
            // last one also gets "wrap" so the next radio button starts a new row. For the seven
            // volume statistics, indices 0, 2, 4 and 6 start rows, 1, 3 and 5 fill the third
            // column, and index 6 becomes "gapleft 18, span 2, wrap". Two area buttons give
            // "gapleft 18, span 2" then "wrap".
            for (int i = 0; i < btns.size(); i++) {
                
                MigStringBuilder mergedStringBuilder = MigStringBuilder.newInstance();
                
                if (i % 2 == 0)
                    mergedStringBuilder = mergedStringBuilder.gapleft(18).span(2);
                
                if (i + 1 == btns.size())
                    mergedStringBuilder = mergedStringBuilder.wrap();
                statsPanel.add(btns.get(i).button, mergedStringBuilder.buildString());
                
            }
        };
        
        // Creates groups of statistics for each radio button
        final List<StatBtn> volumeBtns = new ArrayList<>();
        final List<StatBtn> areaBtns = new ArrayList<>();
        final List<StatBtn> pointBtns = new ArrayList<>();
        final List<StatBtn> lineBtns = new ArrayList<>();
        
        // Sorts the checkboxes into per-category lists in map order, so each group can be laid out
        // under its own radio button.
        d_stats.entrySet().stream().forEach(i -> {
            int statType = i.getKey().getStatType();
            
            if (statType == STAT_TYPE_NONE)
                return;
            else if (statType == STAT_TYPE_VOLUME)
                volumeBtns.add(i.getValue());
            else if (statType == STAT_TYPE_AREA)
                areaBtns.add(i.getValue());
            else if (statType == STAT_TYPE_POINT)
                pointBtns.add(i.getValue());
            else if (statType == STAT_TYPE_LINE)
                lineBtns.add(i.getValue());
            
        });
        
        // Radio buttons and their checkbox groups are added alternately, so each category heading
        // has its checkboxes directly below it.
        statsPanel.add(d_volumeStatsRB, "span, wrap");
        addToGroup.accept(volumeBtns);
        statsPanel.add(d_areaStatsRB, "span, wrap");
        addToGroup.accept(areaBtns);
        statsPanel.add(d_pointStatsRB, "span, wrap");
        addToGroup.accept(pointBtns);
        statsPanel.add(d_devcArrayRB, "span, wrap");
        addToGroup.accept(lineBtns);
        
        final guiPanel geomSelectPanel = new guiPanel(new GridBagLayout());

        GridBagUtil.add(geomSelectPanel, d_boxRB, 0, 0, 10, 1, 0, 0, 6, 0,
                GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        
        GridBagUtil.add(geomSelectPanel, d_boxPanel, 0, 1, 10, 1, 0, 12, 6, 0,
                GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        
        GridBagUtil.add(geomSelectPanel, d_gridRB, 0, 2, 1, 1, 0, 0, 0, 6,
                GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(geomSelectPanel, d_gridCombo, 1, 2, 10, 1, 0, 0, 0, 0,
                GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        
        GridBagUtil.addGlue(geomSelectPanel);

        // initialize area geom panel
        final guiPanel rectPanel = new guiPanel(new GridBagLayout());
        GridBagUtil.add(rectPanel, geomTitle, 0, 0, 10, 1, 0, 0, 6, 0,
                GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        GridBagUtil.add(rectPanel, d_rectPanel, 0, 1, 10, 1, 0, 12, 0, 0,
                GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.addGlue(rectPanel);

        // The point and line cards get trailing glue like the other cards, but only when their
        // layout is a GridBagLayout, the layout GridBagUtil fills.
        if (d_pointPanel.getLayout() instanceof GridBagLayout) {
            GridBagUtil.addGlue(d_pointPanel);
        }
        if (d_lineSegPanel.getLayout() instanceof GridBagLayout) {
            GridBagUtil.addGlue(d_lineSegPanel);
        }

        // One card per category, named by the CARD_ constants. d_currentCard mirrors the visible
        // card because save chooses the geometry type from it.
        d_geomLayout = new CardLayout(0, 0);
        d_geomPanel = new guiPanel(d_geomLayout);
        d_geomPanel.add(geomSelectPanel, CARD_VOL);
        d_geomLayout.addLayoutComponent(geomSelectPanel, CARD_VOL);
        d_geomPanel.add(rectPanel, CARD_AREA);
        d_geomLayout.addLayoutComponent(rectPanel, CARD_AREA);
        d_geomPanel.add(d_pointPanel, CARD_POINT);
        d_geomLayout.addLayoutComponent(d_pointPanel, CARD_POINT);
        d_geomPanel.add(d_lineSegPanel, CARD_LINE);
        d_geomLayout.addLayoutComponent(d_lineSegPanel, CARD_LINE);
        d_currentCard = CARD_VOL;
        
        // Box recording is the default volume option; the mesh option is chosen only when init
        // loads a mesh geometry or the user picks it.
        d_boxRB.setSelected(true);
        
        // The Options row holds the geometry cards, indented by the same 18 as the checkboxes.
        statsPanel.add(new guiLabel(Intl.intl("Options")));
        statsPanel.add(new JSeparator(), "span, growx, wrap");
        statsPanel.add(d_geomPanel, "gapleft 18, span, wrap");
        
        // custom FDS panel
        d_customProps = new CustomFDSPanel(6);
        
        // create tab panel
        final JTabbedPane tabpane = new JTabbedPane();
        tabpane.addTab(Intl.intl("Properties"), statsPanel);
        tabpane.addTab(Intl.intl("Advanced"), d_customProps);
        
        setLayout(new BorderLayout());
        add(tabpane, BorderLayout.CENTER);
        
        // init panel with no statistic loaded
        init(null);
    }

    /**
     * Returns null when validateData(false, false) rejects the input; otherwise writes the panel's
     * values straight into object and returns it. Unlike commit, it neither goes through the task
     * manager nor clears the modified flag.
     */
    @Override
    public IMeasurementStat preview(final IMeasurementStat object) {
        if (!validateData(false, false))
            return null;

        save(object);
        return object;
    }

    /**
     * Reapplies checkbox enablement for the selected category, then shows its geometry card. Each
     * step reads the radio state on its own, so their order does not change the result.
     */
    @Override
    public void itemStateChanged(final ItemEvent e) {
        updateEnabledStats();
        updateGeomParametersNew();
    }
    
    /**
     * The output ID comes from the enum's quantType, so a d_stats key and its StatBtn.outputID
     * always refer to the same statistic.
     */
    private void addStatBtn(final JToggleButton btn, final UIStatistic statistic) {
        StatBtn bb = new StatBtn(btn, statistic.getQuantType());
        d_stats.put(statistic, bb);
    }
    
    // Enables or Disables stats based on which stat type is selected
    private void updateEnabledStats() {
        // This needs to be called to update the UI if they change the type
        // and the new category has same stat selected as last
        List<Integer> outputs = d_quantities.get(d_currMsr);
        
        // No cached list means init has not yet run for the current quantity, so the checkboxes
        // are left untouched.
        if (outputs == null)
            return;
            
        if (d_devcArrayRB.isSelected())
            setSelectedForType(STAT_TYPE_LINE, outputs);
        else if (d_pointStatsRB.isSelected())
            setSelectedForType(STAT_TYPE_POINT, outputs);
        else if (d_areaStatsRB.isSelected())
            setSelectedForType(STAT_TYPE_AREA, outputs);
        else if (d_volumeStatsRB.isSelected())
            setSelectedForType(STAT_TYPE_VOLUME, outputs);
    }
    
    // Enables checkboxes of statResultTypeID, disables and deselects all others
    private void setSelectedForType(int statResultTypeID, List<Integer> outputs) {
        // Checkboxes of the chosen category are enabled only when the quantity's cached list
        // contains their ID, and keep their checked state. All others are disabled and unchecked,
        // so switching category drops the selections made under the previous one. Example: with
        // area chosen and a list holding only the Area Integral ID, Area Integral is enabled,
        // Surface Integral is disabled, and any checked volume box is cleared.
        d_stats.entrySet().stream().forEach(s -> {
            
            if (s.getKey().statType == STAT_TYPE_NONE) {
                return;
            } else if (s.getKey().statType == statResultTypeID) {
                s.getValue().button.setEnabled(outputs.contains(s.getKey().getQuantType()));
            } else {
                s.getValue().button.setEnabled(false);
                s.getValue().button.setSelected(false);
            }
            
        });
    }
    
    /**
     * Swaps the geometry card to match the selected radio button and records it in d_currentCard.
     * The mesh list is re-checked on every call, so the mesh option reflects meshes added or
     * removed since the last call.
     */
    private void updateGeomParametersNew() {
        /*
         * Show the geometry selection panel card that corresponds to
         * the selected output type, and enable or disable the 'record
         * in an entire mesh' radio button.
         */
        if (d_volumeStatsRB.isSelected()) {
            d_geomLayout.show(d_geomPanel, CARD_VOL);
            d_currentCard = CARD_VOL;
        } else if (d_areaStatsRB.isSelected()) {
            d_geomLayout.show(d_geomPanel, CARD_AREA);
            d_currentCard = CARD_AREA;
        } else if (d_pointStatsRB.isSelected()) {
            d_geomLayout.show(d_geomPanel, CARD_POINT);
            d_currentCard = CARD_POINT;
        } else if (d_devcArrayRB.isSelected()) {
            d_geomLayout.show(d_geomPanel, CARD_LINE);
            d_currentCard = CARD_LINE;
        }
        
        // enable 'record in an entire mesh' only if there are meshes currently
        d_gridRB.setEnabled(!d_gridManager.flatten().isEmpty());
        // The tooltip tells the user why the mesh option is unavailable.
        if (!d_gridRB.isEnabled()) {
            d_gridRB.setToolTipText(Intl
                    .intl("There are no meshes currently in the model."));
        }
    }
    
    /**
     * Returns this editor panel
     * 
     * @return this panel
     */
    @Override
    public guiPanel getEditorPanel() {
        return this;
    }
    
    /**
     * Fills in the data for the statistic being edited.
     * 
     * If stat is not null, its data is filled in. If stat is null,
     * the panel is disabled and the data is not filled.
     * 
     * @param stat
     */
    @Override
    public void init(final IMeasurementStat stat) {
        // Disable outer panel if stat is null
        setEnabled(stat != null);
        
        // Everything below keys on d_currMsr, and updateEnabledStats later reads the same field,
        // so it is set before any widget changes.
        d_currMsr = (stat != null) ? stat.getQuantity() : null;
        // Output IDs are gathered only for a quantity not yet cached; for a known quantity
        // outputIDs stays empty and the stored list is kept.
        boolean buildList = !d_quantities.containsKey(d_currMsr);
        ArrayList<Integer> outputIDs = new ArrayList<>();
        
        // Cleared even for a null stat, so no earlier description remains.
        d_msrField.setEnabled(false);
        d_msrField.setValue("");

        // Each flag turns true once any statistic of that category is computable for the quantity.
        // With no quantity all three stay false, though they are applied only when stat is
        // non-null.
        boolean hasVolStats = false;
        boolean hasRectStats = false;
        boolean hasPointStats = false;
        
        // Every checkbox starts unchecked, and is enabled only if the quantity can output its ID;
        // with no quantity all are disabled.
        for (final StatBtn sBtn : d_stats.values()) {
            boolean canOutput = (d_currMsr != null) ?
                QuantityUtil.canOutputAll(d_currMsr.get(), sBtn.outputID) : false;
            sBtn.button.setEnabled(canOutput);
            sBtn.button.setSelected(false);

            if (buildList && canOutput) {
                outputIDs.add(sBtn.outputID);
            }
            
            // Looks up the checkbox's statistic by ID to learn its category. Only the volume, area
            // and point categories are tallied, so the line radio button's enablement is not
            // changed here.
            final UIStatistic statistic = UIStatTable.get(sBtn.outputID);
            if (statistic == null)
                continue;

            if (statistic.getStatType() == STAT_TYPE_VOLUME) {
                if (!hasVolStats) hasVolStats = canOutput;
            } else if (statistic.getStatType() == STAT_TYPE_AREA) {
                if (!hasRectStats) hasRectStats = canOutput;
            } else if (statistic.getStatType() == STAT_TYPE_POINT) {
                if (!hasPointStats) hasPointStats = canOutput;
            }
        }

        if (buildList) {
            d_quantities.put(d_currMsr, outputIDs);
        }

        if (stat != null) {
            d_msrField.setValue(stat.getQuantity().getDescription());

            d_volumeStatsRB.setEnabled(hasVolStats);
            d_areaStatsRB.setEnabled(hasRectStats);
            d_pointStatsRB.setEnabled(hasPointStats);

            // Each stored ID checks its box and selects its category's radio button; IDs with no
            // UIStatistic are skipped.
            for (final Integer indx : stat.getStats()) {
                final UIStatistic statistic = UIStatTable.get(indx);
                
                if (statistic == null)
                    continue;
                
                d_stats.get(statistic).button.setSelected(true);
                
                if (statistic.getStatType() == STAT_TYPE_LINE) {
                    d_devcArrayRB.setSelected(true);
                } else if (statistic.getStatType() == STAT_TYPE_POINT) {
                    d_pointStatsRB.setSelected(true);
                } else if (statistic.getStatType() == STAT_TYPE_AREA) {
                    d_areaStatsRB.setSelected(true);
                } else { // STAT_TYPE_VOLUME
                    d_volumeStatsRB.setSelected(true);
                }
            }
            
            // Runs after the stored selections, so a radio button chosen by default or by the
            // stored IDs but disabled for this quantity is replaced by an enabled one.
            validateRBSelection();
            
            // Called directly so that the checkboxes and the card match the loaded quantity even
            // when the radio selection did not change.
            updateEnabledStats();
            updateGeomParametersNew();

            // The geometry's concrete type picks the editor to fill. Loading happens after the
            // card switch above. A box or mesh geometry also selects the matching volume option,
            // and a mesh geometry picks its grid in the combo.
            IGeom geom = stat.getGeom().flatten().getLocalGeom();
            if (geom instanceof AARectangle) {
                assert d_rectPanel.isVisible();
                d_rectPanel.load((AARectangle) geom);
            } else if (geom instanceof AABoxGeom) {
                assert d_boxPanel.isVisible();
                d_boxPanel.load((AABoxGeom) geom);
                d_boxRB.setSelected(true);
            } else if (geom instanceof StatGeom.GridGeom) {
                assert d_boxPanel.isVisible();
                d_gridCombo.setSelectedItem(((StatGeom.GridGeom) geom).grid);
                d_gridRB.setSelected(true);
            } else if (geom instanceof Point) {
                assert d_pointPanel.isVisible();
                Point geomPosition = (Point) geom;
                // The stored location is in Geometry.LU, the same unit save converts to.
                d_pointPanel.load(new UnitPoint3D(geomPosition.loc,
                        Geometry.LU));
            } else if (geom instanceof StatGeom.LinearArrayGeom) {
                assert d_lineSegPanel.isVisible();
                d_lineSegPanel.load((StatGeom.LinearArrayGeom) geom);
            }

            d_customProps.load(stat);
        }
        
        // Clears the modified flag after all the widget changes made while loading.
        setModified(false);
    }
    
    // Called after loading the data to make sure a radio button of a correct
    // type is selected.
    private void validateRBSelection() {
        // -1 remains when no radio button is selected. The switch has no case for it, so isValid
        // stays true and the selection is left alone.
        int statType = -1;
        
        if (d_volumeStatsRB.isSelected())
            statType = STAT_TYPE_VOLUME;
        if (d_areaStatsRB.isSelected())
            statType = STAT_TYPE_AREA;
        if (d_pointStatsRB.isSelected())
            statType = STAT_TYPE_POINT;
        if (d_devcArrayRB.isSelected())
            statType = STAT_TYPE_LINE;
        
        // If the RB selected type doesn't match the output option don't show
        boolean volStatsEnabled = d_volumeStatsRB.isEnabled();
        boolean areaStatsEnabled = d_areaStatsRB.isEnabled();
        boolean ptStatsEnabled = d_pointStatsRB.isEnabled();
        boolean devcArrayEnabled = d_devcArrayRB.isEnabled();
        
        boolean isValid = true;
        switch (statType) {
            case STAT_TYPE_LINE:
                if (!devcArrayEnabled)
                    isValid = false;
                break;
            case STAT_TYPE_POINT:
                if (!ptStatsEnabled)
                    isValid = false;
                break;
            case STAT_TYPE_AREA:
                if (!areaStatsEnabled)
                    isValid = false;
                break;
            case STAT_TYPE_VOLUME:
                if (!volStatsEnabled)
                    isValid = false;
                break;
        }
        
        // Falls back to the first enabled category in the order volume, area, point, line; if none
        // is enabled, the selection stays. Example: a quantity with only point statistics and no
        // stored IDs keeps the constructor's volume selection, whose button init disabled, so
        // point is selected here.
        if (!isValid) {
            if (volStatsEnabled)
                d_volumeStatsRB.setSelected(true);
            else if (areaStatsEnabled)
                d_areaStatsRB.setSelected(true);
            else if (ptStatsEnabled)
                d_pointStatsRB.setSelected(true);
            else if (devcArrayEnabled)
                d_devcArrayRB.setSelected(true);
        }
    }
    
    /**
     * Wraps save in a one-time task run by the application's task manager under the label "Edit
     * Statistic". It then clears the modified flag and returns the same object, which save fills
     * in when the task runs.
     */
    @Override
    public IMeasurementStat commit(final IMeasurementStat dataObj) {
        AOneTimeTask setStat = new AOneTimeTask() {
            @Override
            public void run() {
                save(dataObj);
            }
        };
        EltaBex.getApp().getMediator().getTaskManager().exec(setStat, Intl
                .intl("Edit Statistic"));
        
        setModified(false);
        return dataObj;
    }
    
    /**
     * Rebuilds the statistic's ID list from scratch, then its geometry, then its custom
     * properties.
     */
    private void save(final IMeasurementStat dataStat) {
        // Creates a new list of Stat ID's
        List<Integer> outputIDs = new ArrayList<Integer>(d_stats.size());
        
        for (final StatBtn btn : d_stats.values()) {
            final JToggleButton statButton = btn.button;
            
            // Add the selected stat ID's
            if (statButton.isEnabled() && statButton.isSelected()) {
                outputIDs.add(btn.outputID);
            }
            
        }

         // Replaces the stored list rather than merging into it; when nothing is checked, an empty
         // list is written.
         dataStat.setStats(outputIDs);
        
        // add geom to object reference
        /*
         * If the stat being added is a point, area or line stat, create the
         * appropriate kind of geometry.
         * 
         * Otherwise (if the stat being added is a volume stat),
         * create the appropriate kind of geometry depending on what's
         * selected in the geometry selection panel.
         */
        IGeom newGeom = null;

        // Identity comparison works here because d_currentCard is only ever assigned one of the
        // CARD_ constants.
        if (d_currentCard == CARD_POINT) {
            UnitPoint3D p = d_pointPanel.save();
            // Coordinates are converted to Geometry.LU, the same unit init uses when loading a
            // point back.
            newGeom = new Point(p.getPoint3dValue(Geometry.LU));
        } else if (d_currentCard == CARD_AREA) {
            newGeom = d_rectPanel.saveData();
        } else if (d_currentCard == CARD_LINE) {
            newGeom = d_lineSegPanel.saveData();
        } else if (d_currentCard == CARD_VOL){
            // Only the volume card offers a choice: the box editor's geometry, or a whole-mesh
            // geometry that wraps the selected grid.
            if (d_boxRB.isSelected()) {
                newGeom = d_boxPanel.save();
            } else {
                // cast to grid type is safe since the combo box items are Grids
                Grid grid = (Grid) d_gridCombo.getSelectedItem();
                newGeom = new StatGeom.GridGeom(grid);
            }
        
        }

        // The geometry is stored wrapped in a new node from GeomNodeUtil; init unwraps it with
        // flatten().getLocalGeom().
        dataStat.setGeom(GeomNodeUtil.newNode(newGeom));
    
        
        // add custom FDS properties
        d_customProps.save(dataStat);
    }

    
    
    /**
     * Small fluent builder for MigLayout component constraints. Each call appends one keyword,
     * followed by its number when that number is nonzero, and buildString joins the entries with
     * commas. Example: gapleft(18).span(2).wrap() builds "gapleft 18, span 2, wrap".
     */
    private static class MigStringBuilder {
        
        List<String> modifiers = new ArrayList<>();
        
        public MigStringBuilder() {
            super();
        }
        
        public static MigStringBuilder newInstance() {
            return new MigStringBuilder();
        }
        
        /**
         * Commas go only between entries, so an empty builder yields an empty string, which
         * MigLayout treats as no constraints.
         */
        public String buildString() {
            
            StringBuilder s = new StringBuilder();
            
            for (String m : modifiers) {
                if (s.length() != 0)
                    s.append(", ");
                s.append(m);
            }
            
            return s.toString();
        }
        
        public MigStringBuilder addString(String s) {
            modifiers.add(s);
            return this;
        }
        
        /**
         * A size of 0 writes the keyword alone, which the no-argument overloads rely on; any other
         * value, negative included, is appended as given.
         */
        private MigStringBuilder addVarLengthInput(String modifier, int size) {
            if (size == 0)
                return addString(modifier);
            else
                return addString(modifier + " " + size);
        }
        
        public MigStringBuilder span() {
            return span(0);
        }
        
        public MigStringBuilder span(int size) {
            return addVarLengthInput("span", size);
        }
        
        public MigStringBuilder wrap() {
            return wrap(0);
        }
        
        public MigStringBuilder wrap(int size) {
            return addVarLengthInput("wrap", size);
        }
        
        public MigStringBuilder gaptop() {
            return gaptop(0);
        }
        
        public MigStringBuilder gaptop(int size) {
            return addVarLengthInput("gaptop", size);
        }
        
        public MigStringBuilder gapleft() {
            return gapleft(0);
        }
        
        public MigStringBuilder gapleft(int size) {
            return addVarLengthInput("gapleft", size);
        }
        
        public MigStringBuilder gapbottom() {
            return gapbottom(0);
        }
        
        public MigStringBuilder gapbottom(int size) {
            return addVarLengthInput("gapbottom", size);
        }
        
        public MigStringBuilder gapright() {
            return gapright(0);
        }
        
        public MigStringBuilder gapright(int size) {
            return addVarLengthInput("gapright", size);
        }
        
    }

    /**
     * Card for line statistics: a point count and two end points. It is saved as and loaded from a
     * StatGeom.LinearArrayGeom, with coordinates in Geometry.LU.
     */
    private static class LinearArrayGeomEditor extends guiPanel {

        static final long serialVersionUID = 1L;

        private final ValueField<Integer> d_numPoints;
        private final Point3DPanel d_p1;
        private final Point3DPanel d_p2;

        public LinearArrayGeomEditor() {
            setLayout(new GridBagLayout());

            d_numPoints = ValueFields.intFld(IntVR.above(2, true));
            d_p1 = new Point3DPanel(Intl.intl("Point 1:"));
            d_p2 = new Point3DPanel(Intl.intl("Point 2:"));

            // row is post-incremented as each row is placed, so the label and the count field
            // share row 0 and the two point panels take rows 1 and 2.
            int row = 0;
            GridBagUtil.add(this, new guiLabel(Intl.intl("Num Points:")), 
                    0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, 
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_numPoints, 1, row++, 2, 1, 0, 0, 6, 12, 
                    GridBagConstraints.NONE, 0, 1, GridBagConstraints.WEST);
            
            d_p1.addToPanel(this, 0, row++);
            d_p2.addToPanel(this, 0, row++);

            GridBagUtil.addGlue(this);
        }

        public StatGeom.LinearArrayGeom saveData() {
            int numPoints = d_numPoints.getValue();
            UnitPoint3D p1 = d_p1.save();
            UnitPoint3D p2 = d_p2.save();
            // Both end points are converted to Geometry.LU, matching the unit load uses to rebuild
            // them.
            return new StatGeom.LinearArrayGeom(
                    p1.getPoint3dValue(Geometry.LU),
                    p2.getPoint3dValue(Geometry.LU), numPoints);
        }

        public void load(StatGeom.LinearArrayGeom arrayGeom) {
            d_numPoints.setValue(arrayGeom.d_numPoints);
            d_p1.load(new UnitPoint3D(arrayGeom.p1, Geometry.LU));
            d_p2.load(new UnitPoint3D(arrayGeom.p2, Geometry.LU));
        }
    }

    /**
     * Pairs a statistic's checkbox with its output ID; both are fixed at construction.
     */
    private static class StatBtn {
        public final int outputID;
        public final JToggleButton button;
        
        public StatBtn(final JToggleButton button, final int outputID) {
            this.button = button;
            this.outputID = outputID;
        }
        
    }
    
    /**
     * Catalog of selectable statistics, each with a display name, an output ID and a category. Two
     * entries share the display name RMS but differ in ID and category (point versus line), so
     * they stay separate checkboxes. Display names are translated once, when the enum is first
     * loaded.
     */
    private static enum UIStatistic {
        MINIMUM(Intl.intl("Minimum"), 65536,
                STAT_TYPE_VOLUME), MAXIMUM(Intl.intl("Maximum"), 131072,
                STAT_TYPE_VOLUME), MEAN(Intl.intl("Mean"), 262144,
                STAT_TYPE_VOLUME), VOLMEAN(Intl.intl("Volume Mean"), 524288,
                STAT_TYPE_VOLUME), MASSMEAN(Intl.intl("Mass Mean"), 1048576,
                STAT_TYPE_VOLUME), VOLINTEGRAL(Intl.intl("Volume Integral"),
                2097152,
                STAT_TYPE_VOLUME), MASSINTEGRAL(Intl.intl("Mass Integral"),
                        67108864,
                        STAT_TYPE_VOLUME), AREAINTEGRAL(Intl.intl("Area Integral"),
                4194304,
                STAT_TYPE_AREA), SURFINTEGRAL(Intl.intl("Surface Integral"),
                        8388608,
                        STAT_TYPE_AREA), RMS(Intl.intl("RMS"), 134217728,
                        STAT_TYPE_POINT), TIMEINTEGRAL(Intl.intl("Time Integral"),
                                16777216,
                                STAT_TYPE_POINT), RMS_ARRAY(Intl.intl("RMS"),
                                        1073741824,
                                        STAT_TYPE_LINE), STEADYSTATE(
                                                Intl.intl("Steady State Profile"),
                                                33554432,
                                                STAT_TYPE_LINE);
        
        private final String displayName;
        // Output ID of the statistic
        private final int quantType;
        // This is an ID to determine for which input type it can be computed
        private final int statType;
        
        private UIStatistic(final String displayName, final int quantType,
                final int statType) {
            this.displayName = displayName;
            this.quantType = quantType;
            this.statType = statType;
        }
        
        public String getDisplayName() {
            return displayName;
        }
        
        public int getQuantType() {
            return quantType;
        }
        
        public int getStatType() {
            return statType;
        }
        
    }
    
}
