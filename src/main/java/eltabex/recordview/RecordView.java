/*
 * Shows a model as rendered input-file text in a read-only, syntax-highlighted pane with line
 * numbers. It also has an editable pane for the records the model keeps as unprocessed text, and
 * keeps the text selection and the model selection in step. Model events only set the d_dirty and
 * d_selDirty flags and drop cached output; rendering happens on the next paint, where updateText
 * must run before updateTextSel because the selection pass looks objects up in the d_displays map
 * that the render pass builds. Caret moves in the read-only pane are mapped back to model objects
 * through a binary search over the start-ordered d_displayList. The single d_renderingRecords flag
 * blocks re-entry among update, updateText, updateTextSel and updateModelSel, since each changes
 * the caret or the model and would otherwise trigger the others.
 */
package eltabex.recordview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.domain.IPyroObject;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Actions;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSPrintRenderer;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.SyntaxMap;
import eltabex.io.fds.v6.renderers.FDS6Renderer;

import thunderheadeng.gui.Utils;
import thunderheadeng.gui.colorscheme.ColorChangedEvent;
import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.theUtil;

/**
 *  Panel that can edit model records symbolically
 */
public class RecordView extends guiPanel
implements IEventObserver, ColorChangedListener {

    /**
     * Fixed serialization id, as Swing components are Serializable.
     */
    private static final long serialVersionUID = 5094944977612462311L;

    // name of the selection style
    private static final String s_selStyle = "sel";

    /**
     * Source of the events this view observes, of the selection model it mirrors, and of the
     * unprocessed record text.
     */
    private PyroMod d_mediator; // model for this view
    private JTextPane d_unproc; // panel in which unrecognized records are edited
    private TextPane d_proc; // panel in which processed (recognized) records are viewed
    /**
     * Wraps d_proc so it scrolls together with a painted line-number column; this wrapper, not
     * d_proc, is the scroll pane's view.
     */
    private TextPaneWithLineNumbers d_lineNos;
    private JScrollPane d_procScroller;
    private JScrollPane d_unprocScroller;
    private JSplitPane d_splitter; // splits recognized/unrecognized views
    /**
     * Set by the document listener on any change to d_unproc, including the setText done in
     * updateText; cleared after a non-temporary focus loss commits the text.
     */
    private boolean d_modified; // flag set if unrecognized records have been edited
    /**
     * While true, the next paint re-renders every record; applyChanges refuses to push text while
     * it is set, because d_unproc may not yet show the model's current records.
     */
    private boolean d_dirty; // flag set if recognized records need to be updated
    /**
     * While true, the next paint re-applies the selection style from the model selection.
     */
    private boolean d_selDirty; // flag set if selection in d_proc needs to change
    /**
     * Re-entry guard shared by update, updateText, updateTextSel, updateModelSel and the caret
     * listener; each returns early while another holds it.
     */
    private boolean d_renderingRecords = false; // if currently rendering records, stop

    // map from domain object to last listing in d_proc
    private Map<IPyroObject, ObjDisp> d_displays;

    // list of non-overlapping prioritized listing that partition d_proc; kept in
    // sorted order by starting position of each display in d_proc
    private ArrayList<ObjDisp> d_displayList;

    // current selected displays of d_proc, in order by display priority
    private ArrayList<ObjDisp> d_selDisplays;

    // fixed styles used for rendering commands 
    Style d_keyWordStyle;
    /**
     * These style fields are reassigned every time createStyledDocument runs, so they always
     * belong to the most recently created document.
     */
    Style d_specCharStyle;
    Style d_referenceStyle;
    Style d_valueStyle;
    Style d_commentStyle;

    /**
     * Not the instances placed on the toolbar; the constructor adds fresh instances there.
     */
    private final guiAction FontBiggerAction = new FontBiggerAction();
    private final guiAction FontSmallerAction = new FontSmallerAction();

    /**
     * Registers for model events before any component exists, then builds two stacked panels,
     * applies the saved font size and installs the font-size toolbar. Nothing is rendered here;
     * d_dirty and d_selDirty start true so the first paint renders everything.
     */
    public RecordView(PyroMod pyroMod) {

        d_mediator = pyroMod;

        // The immutable empty map is only a placeholder; updateText swaps in a mutable map before
        // any Renderer puts into it.
        d_displays = Collections.EMPTY_MAP;
        d_displayList = new ArrayList<>(0);
        // Both fields share one empty list so clearSelection has nothing to iterate before the
        // first render.
        d_selDisplays = d_displayList;
        d_dirty = true;
        d_selDirty = true;

        d_mediator.getEvents().addObserver(this);

        guiPanel top = new guiPanel();
        top.setLayout(new BorderLayout());

        // create panel for processed records
        JLabel label = new JLabel(Intl.intl("Model Records (Read-Only)") + ":");
        top.add(label, BorderLayout.NORTH);

        d_proc = new TextPane(createStyledDocument(), new SyntaxMap());
        d_proc.setEditable(false);
        // Caret events fired by rendering or by updateTextSel moving the caret are ignored, so
        // code-driven caret changes do not feed back into the model selection.
        d_proc.addCaretListener(e -> {
            if (d_renderingRecords) {
                return;
            }
            // Deferred so the caret and selection bounds have settled before they are read.
            SwingUtilities.invokeLater(() -> updateModelSel());
        });
        d_proc.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // A left click first repaints the previously selected spans with their syntax
                // styles; the caret event that follows then selects new objects through
                // updateModelSel.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    clearSelection();
                }
            }

        });

        d_lineNos = new TextPaneWithLineNumbers(d_proc);
        d_procScroller = new JScrollPane(d_lineNos);
        // Matches the viewport background to the pane so the space beyond short text does not show
        // a different color.
        d_procScroller.getViewport().setBackground(d_proc.getBackground());

        // Ctrl+wheel zooms: rotating up gives a negative rotation, so at size 12 a rotation of -1
        // asks for 13, and a rotation of +1 asks for 11.
        d_procScroller.addMouseWheelListener(e -> {
            if (e.isControlDown()) {
                setTextSize(d_proc.getFont().getSize() - e.getWheelRotation());
            }
        });

        top.add(d_procScroller, BorderLayout.CENTER);

        // create panel for unrecognized/unprocessed records
        guiPanel bot = new guiPanel();
        bot.setLayout(new BorderLayout());

        label = new JLabel(Intl.intl("Additional Records:"));
        bot.add(label, BorderLayout.NORTH);

        // Gets the record pane's font once here; updateFontSizes later sets both panes to the same
        // derived font.
        d_unproc = new UnprocessedPane();
        d_unproc.setFont(d_proc.getFont());

        // Any insert, remove or attribute change counts as an edit; nothing is sent to the model
        // until focus leaves the pane.
        d_unproc.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                recsModified();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                recsModified();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                recsModified();
            }

            private void recsModified() {
                d_modified = true;
            }

        });

        // Edits are committed when the pane loses focus for good; temporary focus losses, such as
        // to a popup menu, leave the edit pending.
        d_unproc.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                // The flag is cleared only after a commit, so an edit made before a temporary
                // focus loss is still committed on the next permanent one.
                if (d_modified && !e.isTemporary()) {
                    applyChanges();
                    d_modified = false;
                }
            }

        });

        // setup context menu for the unprocessed text area
        JPopupMenu menu = new JPopupMenu();
        // Builds each popup item from the text pane's own ActionMap entry named by the enum's
        // lookup key, then replaces that action's label with the localized text.
        Consumer<Object> menuAdder = obj -> {
            JMenuItem mi = new JMenuItem(d_unproc.getActionMap().get(
                    ((UnprocAction) obj).lookup()));
            mi.setText(((UnprocAction) obj).display());
            menu.add(mi);
        };

        menuAdder.accept(UnprocAction.CUT);
        menuAdder.accept(UnprocAction.COPY);
        menuAdder.accept(UnprocAction.PASTE);
        menu.addSeparator();
        menuAdder.accept(UnprocAction.SELECTALL);
        d_unproc.setComponentPopupMenu(menu);

        d_unprocScroller = new JScrollPane(d_unproc);
        bot.add(d_unprocScroller, BorderLayout.CENTER);

        // splitter that stacks the two guiPanels
        d_splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, top, bot);

        // set our layout and add splitter to us
        setLayout(new BorderLayout());
        // Gives the top (rendered records) panel 75% of any extra height when the split pane
        // grows.
        d_splitter.setResizeWeight(0.75);

        // Update font size here
        updateFontSizes(null);

        // Toolbar for font size buttons
        guiToolBar fontSizeToolBar = new guiToolBar();
        fontSizeToolBar.setFloatable(false);
        fontSizeToolBar.add(new FontBiggerAction());
        fontSizeToolBar.add(new FontSmallerAction());
        Utils.noToolBarFocus(fontSizeToolBar);

        add(fontSizeToolBar, BorderLayout.NORTH);

        add(d_splitter, BorderLayout.CENTER);

        // remove DELETE, CUT, COPY, and PASTE accelerators from the record text 
        guiAction[] actions = new guiAction[]{
            Actions.getDeleteAction(), Actions.getPasteAction(),
            Actions.getCutAction(), Actions.getCopyAction()};

        // Binds every accelerator of the application-wide delete, paste, cut and copy actions to
        // "none" in d_proc's input map, so the read-only pane's own text bindings for those keys
        // no longer run.
        for (guiAction action : actions) {
            for (KeyStroke key : action.getAccelerators()) {
                d_proc.getInputMap().put(key, "none");
            }
        }

    }

    /**
     * Exposes the read-only rendered pane for outside use.
     */
    public TextPane getModelRecords() {
        return d_proc;
    }

    /**
     * On a color-scheme change, updateColors rewrites the shared style objects in place and sets
     * the pane's selection colors; updateSyntax then re-applies every syntax span so the new
     * colors show.
     */
    @Override
    public void colorChanged(ColorChangedEvent evt) {
        updateColors();
        d_proc.updateSyntax();
    }

    /**
     * With a null argument the family is chosen afresh (Consolas if installed, else the logical
     * "monospaced" font); otherwise the given font's family and style are kept. In both cases the
     * point size comes from the saved preference, or 12 when no application instance exists, so
     * setTextSize changes the size by storing the preference first.
     */
    private void updateFontSizes(Font font) {
        float size = 12;
        if (EltaBex.getApp() != null) {
            size = PyroPrefs.getFloat(PyroPrefs.RECORD_VIEW_FONTSIZE);
        }

        if (font == null) {
            // Establish Default Fonts
            // Determine if Consolas is present and use it, otherwise fall back to monospaced
            Font foundFont = null;
            // Scans every installed font face and stops at the first whose family is Consolas; the
            // 12 pt derived here is replaced by the size applied below.
            for (Font scanFont : GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()) {
                if (scanFont.getFamily().equals("Consolas")) {
                    foundFont = scanFont.deriveFont(Font.PLAIN, 12f);
                    break;
                }
            }

            // If fonts haven't been found yet, do so now
            if (foundFont == null) {
                foundFont = new Font("monospaced", Font.PLAIN, 12);
            }
            font = foundFont;
        }

        // Apply font size to the derived font
        Font actualFont = font.deriveFont(size);

        d_proc.setFont(actualFont);
        d_unproc.setFont(actualFont);
        // Setting the line-number wrapper's font also sets d_proc's through its setFont override,
        // so line heights and numbers keep matching the text.
        d_lineNos.setFont(actualFont);
    }

    /**
     * Creates a StyledDocument with the styles used for rendering input lines.
     */
    private StyledDocument createStyledDocument() {
        // Each call makes new Style objects and points the d_*Style fields at them; SYMBOL_EMPTY
        // is added without attributes and serves as the plain style in syntax maps.
        StyledDocument doc = new DefaultStyledDocument();

        d_keyWordStyle = doc.addStyle("SYMBOL_KEYWORD", null);
        d_specCharStyle = doc.addStyle("SYMBOL_SPECIAL", null);
        d_referenceStyle = doc.addStyle("SYMBOL_REFERENCE", null);
        d_valueStyle = doc.addStyle("SYMBOL_VALUE", null);
        d_commentStyle = doc.addStyle("SYMBOL_COMMENT", null);
        doc.addStyle("SYMBOL_EMPTY", null);

        // Styles are colored right away so the new document renders with the current scheme.
        updateStyles();

        return doc;
    }

    /**
     * Updates the style attributes for rendering input lines.
     */
    private void updateStyles() {
        // Reads the color scheme from the application instance with no null check, so this needs a
        // running application.
        ColorScheme scheme = EltaBex.getApp().getColorScheme();
        StyleConstants.setForeground(d_keyWordStyle,
                scheme.getColor(EltaBexColors.FDS_KEYWORD_COLOR));
        // Keywords, special characters and references are bold; values use only a color; comments
        // are italic.
        StyleConstants.setBold(d_keyWordStyle, true);

        StyleConstants.setForeground(d_specCharStyle,
                scheme.getColor(EltaBexColors.FDS_SPECIAL_COLOR));
        StyleConstants.setBold(d_specCharStyle, true);

        StyleConstants.setForeground(d_referenceStyle,
                scheme.getColor(EltaBexColors.FDS_REFERENCE_COLOR));
        StyleConstants.setBold(d_referenceStyle, true);

        StyleConstants.setForeground(d_valueStyle,
                scheme.getColor(EltaBexColors.FDS_VALUE_COLOR));

        StyleConstants.setForeground(d_commentStyle,
                scheme.getColor(EltaBexColors.FDS_COMMENT_COLOR));
        StyleConstants.setItalic(d_commentStyle, true);
    }

    /**
     * Restyles only the document the style fields point at; a selection style already cached on a
     * document keeps its old colors.
     */
    private void updateColors() {
        updateStyles();

        // Null check because this can be reached before d_proc is assigned.
        if (d_proc != null) {
            d_proc.updateColors();
        }
    }

    public boolean isModified() {
        return d_modified;
    }

    public void setModified(boolean modified) {
        d_modified = modified;
    }

    /**
     *  Sets unrecognized records of model to the contents of the d_unproc panel
     */
    public void applyChanges() {
        // Skipped while a re-render is pending, since d_unproc then may not match the model and
        // pushing it could overwrite newer unprocessed records.
        if (!d_dirty) {
            d_mediator.setUnprocessedRecords(d_unproc.getText());
        }
    }

    /**
     * All rendering is deferred to paint: updateText first rebuilds the text and display spans if
     * d_dirty, then updateTextSel re-applies the model selection if d_selDirty. The order matters
     * because updateTextSel looks objects up in the map updateText fills.
     */
    @Override
    public void paint(Graphics g) {
        updateText(true);
        updateTextSel();
        super.paint(g);
    }

    /**
     * Turns model events into dirty flags and a repaint rather than rendering here. Model,
     * unprocessed-record, evacuation, raster, preference and file-name changes force a full
     * re-render; any event from another source forces a selection refresh. That refresh escalates
     * to a full re-render unless those events are pure changes limited to the selection event.
     */
    @Override
    public void update(Events events) {
        // Returns while rendering or while updateModelSel is pushing a selection, so those pushes
        // do not re-dirty the view.
        if (d_renderingRecords) {
            return;
        }
        d_renderingRecords = true;

        boolean fullUpdate = false;
        boolean selUpdate = false;

        //Get PyroMod events
        IEventRecord modRec = events.getEvents(PyroMod.class);
        //Full update events
        fullUpdate |= modRec.containsChange(PyroMod.EVT_MODEL_CHANGED)
                || modRec.containsChange(PyroMod.EVT_UNPROC_RECS_CHANGED)
                || modRec.containsChange(PyroMod.EVT_FDS_EVAC_CHANGED)
                || modRec.containsChange(PyroMod.EVT_RAST_PROPS)
                || modRec.containsChange(PyroMod.EVT_PREFS_CHANGED)
                || modRec.containsChange(PyroMod.EVT_FILENAME_CHANGED);

        //Selection update events   
        IEventRecord selRec = events.getEvents(Object.class, new Class[]{PyroMod.class});
        selUpdate |= selRec.isModified();

        boolean isDirty = fullUpdate;
        isDirty |= selRec.isModified() && (!selRec.areChangesOnly()
                || !selRec.areChangesExclusiveTo(new Object[]{PyroMod.EVT_SEL}));

        // A preference change may carry a new font size; the current font is passed so only the
        // size changes.
        if (isDirty && modRec.containsChange(PyroMod.EVT_PREFS_CHANGED)) {
            updateFontSizes(d_proc.getFont());
        }

        // update flags
        d_dirty |= isDirty;
        // A full re-render also invalidates the selection styling, hence isDirty is included here.
        d_selDirty |= isDirty | selUpdate;
        if (d_dirty) {
            // Drops the stale document and spans right away so nothing selects against out-of-date
            // offsets before the repaint.
            clearCache();
        }
        repaint();
        d_renderingRecords = false;
    }

    /**
     *  Clears out results from last update
     */
    private void clearCache() {
        // Records whether anything was actually discarded, so a garbage collection is requested
        // only after a real cache is thrown away.
        boolean cleaned = d_displayList.size() > 0 || d_proc.getDocument().getLength() > 0;
        d_displayList = new ArrayList<>(0);
        d_selDisplays = d_displayList;
        d_displays = Collections.EMPTY_MAP;
        d_proc.setDocument(createStyledDocument());

        // collect garbage if there was a discarded cache
        if (cleaned) {
            // The collection request is queued on the event thread rather than run inside event
            // handling.
            SwingUtilities.invokeLater(() -> System.gc());
        }
    }

    /**
     *  Updates d_proc with the model's recognized records
     *
     *  Used in Paint
     *
     *  Parameter for whether or not to update d_unproc as well
     */
    private void updateText(boolean updateUnproc) {
        // Rebuilds the read-only document from scratch: it makes a renderer for the model, renders
        // every collected object (including the unprocessed records passed to prepareObjs) into a
        // new document, and collects ObjDisp spans on the way. Only then does it swap the document
        // into d_proc. Returns at once when nothing is dirty or another rendering step is active.
        if (d_renderingRecords) {
            return;
        }
        if (!d_dirty) {
            return;
        }
        d_renderingRecords = true;
        d_displayList = new ArrayList<>();
        // Identity map, so spans are keyed by the exact object instance rendered, not by equals.
        d_displays = new IdentityHashMap<>();

        // get scrollbar location for later
        int scroll = d_procScroller.getVerticalScrollBar().getValue();

        // The cast assumes FDS.newRenderer returns the version-6 renderer for the application's
        // render properties.
        FDS6Renderer fds = (FDS6Renderer) FDS.newRenderer(d_mediator,
                EltaBex.getApp().getFDSRenderProps());

        SyntaxMap sMap = d_proc.getSyntaxMap();
        // Syntax spans are accumulated afresh into the pane's existing SyntaxMap during this
        // render.
        sMap.clearSyntax();

        StyledDocument doc = createStyledDocument();

        // Renderer which renders the output to the document and also keeps track of syntax
        Renderer rend = new Renderer(fds.getProps(), doc, sMap);

        String filename = EltaBex.getApp().getFilename();

        // Normalises the name used for the file references the renderer writes: null gives
        // "untitled.fds", "model.psm" gives "model.fds", and "model" (no dot) gives "model.fds".
        if (filename == null) {
            filename = "untitled.fds";
        } else if (!filename.endsWith(".fds")) {
            int lastPir = filename.lastIndexOf(".");
            if (lastPir == -1) {
                lastPir = filename.length();
            }
            filename = filename.substring(0, lastPir) + ".fds";
        }

        FDSRenderer.Filenames names = new FDSRenderer.Filenames(new File(filename));

        Collection<IPyroObject> pyroObjs = fds.collectPyroObjects();
        System.out.println("Number of objs: " + pyroObjs.size());
        FDSRenderer.Prep prep = fds.prepareObjs(pyroObjs,
                PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEPYROGEOM),
                d_mediator.getUnprocessedRecords());
        try {
            fds.renderFileForVersion(names, prep.objs, prep.deps, rend,
                    Collections.EMPTY_MAP);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The list is complete after rendering and is only read afterwards, so spare capacity is
        // released.
        d_displayList.trimToSize();

        // Update the display
        d_proc.setDocument(doc);

        // queue up task to restore scroll bar location
        SwingUtilities.invokeLater(
                () -> d_procScroller.getVerticalScrollBar().setValue(scroll));

        if (updateUnproc) {
            // The unprocessed pane is editable only when the model is not write-protected.
            d_unproc.setEditable(!d_mediator.isWriteProtected());
            // setText fires the document listener, so d_modified becomes true even though the text
            // came from the model.
            d_unproc.setText(d_mediator.getUnprocessedRecords());
        }

        d_dirty = false;
        d_renderingRecords = false;
    }

    /**
     *  Get the style for notating selected listings in d_proc, possibly
     *  create the style within <a>p</a>
     */
    private static Style getSelectionStyle(JTextPane p) {
        // Fetches the named style from the pane's current document, creating it the first time per
        // document; because clearCache and updateText install new documents, the style is rebuilt
        // with the current scheme colors after each re-render.
        Style sty = p.getStyle(s_selStyle);
        if (sty == null) {
            // p does not have the defined style, setup a new one
            sty = p.addStyle(s_selStyle, null);

            // set selection color
            ColorScheme scheme = EltaBex.getApp().getColorScheme();

            StyleConstants.setBackground(sty,
                    scheme.getColor(EltaBexColors.FDS_SEL_COLOR));

            StyleConstants.setForeground(sty,
                    scheme.getColor(EltaBexColors.FDS_SEL_TEXT_COLOR));
        }
        return sty;
    }

    /**
     *  Clear all char display of d_proc
     */
    public void clearSelection() {
        // Restyling the whole document beats restyling each span once most displays are selected:
        // with 100 displays the cutoff is 100*3/4 = 75, so 76 selected spans take the full pass
        // and 75 take the per-span loop.
        if (d_selDisplays.size() > d_displayList.size() * 3 / 4) {
            d_proc.updateSyntax();
        } else {
            for (ObjDisp obj : d_selDisplays) {
                d_proc.updateSyntax(obj.start, obj.end);
            }
        }

    }

    /**
     *  Select the character range [start,end] in d_proc
     */
    public void select(int start, int end) {
        // Public entry point that uses the shared selection style; the range runs from start up to
        // but not including end.
        select(getSelectionStyle(d_proc), start, end);
    }

    /**
     *  Select the character range [start,end) in d_proc using style sty
     */
    private void select(Style sty, int start, int end) {
        // Moving the caret from start to end makes that range the pane's text selection, and
        // setCharacterAttributes then replaces the attributes of exactly that range with the
        // style.
        d_proc.setCaretPosition(start);
        d_proc.moveCaretPosition(end);
        d_proc.setCharacterAttributes(sty, true);
    }

    /**
     *  Updates the selection status of d_proc to match the current model
     *  selection
     */
    private void updateTextSel() {
        // Repaints the selection style onto the spans of every selected model object that has a
        // display. Selected objects with no rendered text are skipped. The caret ends on the first
        // highlighted span, or back where it was if none was found.
        if (d_renderingRecords) {
            return;
        }
        if (!d_selDirty) {
            return;
        }
        d_renderingRecords = true;

        // get current model selection
        Collection<?> sel = d_mediator.getSelectionModel().flatten(
                IPyroObject.class);

        // The caret is saved before select() moves it, so it can be put back when the model
        // selection shows nothing.
        Style sty = getSelectionStyle(d_proc);
        int caretPos = d_proc.getCaretPosition();
        clearSelection();
        // A new list, so the selection no longer shares the display list instance.
        d_selDisplays = new ArrayList<>();
        for (Object o : sel) {
            ObjDisp disp = d_displays.get(o);
            if (disp == null) {
                continue;
            }
            select(sty, disp.start, disp.end);
            d_selDisplays.add(disp);
        }

        d_selDisplays.trimToSize();

        // set caret position to start of first selected display
        if (d_selDisplays.size() > 0) {
            // Leaves the first selected span as the pane's active text selection, which also
            // scrolls it into view.
            ObjDisp obj = d_selDisplays.get(0);
            d_proc.setCaretPosition(obj.start);
            d_proc.moveCaretPosition(obj.end);
        } else {
            // model selection is empty, restore caret position
            d_proc.setCaretPosition(caretPos);
            d_proc.moveCaretPosition(caretPos);
        }

        d_selDirty = false;
        d_renderingRecords = false;
    }

    /**
     *  Clear old model selection and select objects inside the current
     *  selection of d_proc
     */
    private void updateModelSel() {
        // Runs deferred from the caret listener: replaces the model selection with every object
        // whose span overlaps the pane's selected range. Updates are paused around the clear and
        // selects so observers see them as one change.
        if (d_renderingRecords) {
            return;
        }
        d_renderingRecords = true;
        d_mediator.pauseUpdates();
        d_mediator.getSelectionModel().clearSelection();

        int start = d_proc.getSelectionStart();
        int end = d_proc.getSelectionEnd();

        // select all objects displayed in the selection of d_proc
        if (end >= start && !d_displayList.isEmpty()) {
            int startIx = getDisplayIndex(start);
            int endIx = getDisplayIndex(end);
            for (int iDis = startIx; iDis <= endIx; ++iDis) {
                ObjDisp disp = d_displayList.get(iDis);
                if (start <= disp.end && end >= disp.start) {
                    d_mediator.getSelectionModel().select(disp.obj);
                }
            }
        }

        // The order decides whether d_renderingRecords is still true when resumeUpdates runs, and
        // update() returns early while it is. A plain caret click clears the flag first so the
        // resulting events repaint the selection; a range selection resumes while the flag is
        // still set.
        if (start == end) {
            d_renderingRecords = false;
            d_mediator.resumeUpdates();
        } else {
            d_mediator.resumeUpdates();
            d_renderingRecords = false;
        }
    }

    /**
     *  Returns the index of the highest priority display displaying the position
     *  character position <a>pos</a>
     */
    private int getDisplayIndex(int pos) {
        // Binary-searches d_displayList, which is sorted by start offset, using a probe span that
        // starts at pos. A negative result is turned into its insertion point and then stepped
        // back one to the span starting before pos. For spans starting at 0, 10 and 20, pos 15
        // gives insertion point 2, so index 1 (the span at 10). The result may not contain pos;
        // callers check containment themselves.
        ObjDisp toFindObj = new ObjDisp(null, pos, pos, null);
        int ix = theUtil.binarySearch(d_displayList, toFindObj,
                new Comparator<ObjDisp>() {

                    @Override
                    public int compare(ObjDisp o1, ObjDisp o2) {
                        return o1.start - o2.start;
                    }
                });

        if (ix < 0) {
            ix = -1 - ix; // correct for no match

        }
        // check previous entry for a match
        if (ix > 0) {
            --ix;
        }
        return ix;
    }

    /**
     *  Return object display at position <a>pos</a>, or null if there is none
     */
    private ObjDisp getDisplay(int pos) {
        // Returns the span only if pos falls in its inclusive [start,end] range; gaps between
        // spans give null.
        int ix = getDisplayIndex(pos);
        if (ix >= 0 && ix < d_displayList.size()) {
            ObjDisp disp = d_displayList.get(ix);
            return pos >= disp.start && pos <= disp.end ? disp : null;
        }

        return null;
    }

    /**
     * Sets the text size of both the source and output
     */
    private void setTextSize(float size) {

        // ensure size is in-bounds
        if (size < 1) {
            // Clamps the requested size to 1..36 before it is saved, so wheel or button steps
            // cannot push it past these bounds.
            size = 1;
        }
        if (size > 36) {
            size = 36;
        }

        try {
            // Saving the preference is what changes the size, since updateFontSizes reads the size
            // from it; a failed save is printed and the font is re-derived from whatever value is
            // stored.
            PyroPrefs.set(PyroPrefs.RECORD_VIEW_FONTSIZE, size, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateFontSizes(d_proc.getFont());
    }

    /**
     * JTextPane that holds the unprocessed records and requests focus on
     * mouse events.
     */
    private static class UnprocessedPane extends JTextPane {

        private static final long serialVersionUID = 1L;

        public UnprocessedPane() {
            super();
            createMouseListener();
        }

        public UnprocessedPane(StyledDocument doc) {
            super(doc);
            createMouseListener();
        }

        /**
         *  Creates mouse listener to hand focus to this component.
         */
        private void createMouseListener() {
            // Each press, release and click asks for focus, so a click in the pane always moves
            // keyboard focus there and later focus loss can commit edits.
            addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {
                    requestFocusInWindow();
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    requestFocusInWindow();
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    requestFocusInWindow();
                }
            });
        }
    }

    /**
     * Text size decreaser
     */
    private class FontSmallerAction extends guiAction {

        private static final long serialVersionUID = 661777269162981666L;

        public FontSmallerAction() {
            super(Intl.intl("Font Size Decrease"), PyroGuiUtil.loadEltaBexIcon("font-smaller.png", 16));
            putValue("ShortDescription", Intl.intl("Font Size Decrease"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Steps from the integer size of the current font, so fractional saved sizes are
            // rounded down before the step.
            setTextSize(d_proc.getFont().getSize() - 1);
        }
    }

    /**
     * Text size increaser
     */
    private class FontBiggerAction extends guiAction {

        private static final long serialVersionUID = 2157730166712308476L;

        public FontBiggerAction() {
            super(Intl.intl("Font Size Increase"), PyroGuiUtil.loadEltaBexIcon("font-bigger.png", 16));
            putValue("ShortDescription", Intl.intl("Font Size Increase"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setTextSize(d_proc.getFont().getSize() + 1);
        }
    }

    /**
     * Processed text pane
     */
    private class TextPane extends JTextPane {

        private static final long serialVersionUID = 4686426398407311194L;
        /**
         * Offset-to-style-name map for the whole document; each entry's style covers the text from
         * the previous key up to that key.
         */
        private SyntaxMap d_sMap = null;

        public TextPane(StyledDocument doc, SyntaxMap sMap) {
            super(doc);
            d_sMap = sMap;
            updateColors();
        }

        public void setSyntaxHighlighting(SyntaxMap sMap) {
            d_sMap = sMap;
        }

        public SyntaxMap getSyntaxMap() {
            return d_sMap;
        }

        /**
         * Sets the pane's own selection highlight colors to those used by the selection style.
         */
        public void updateColors() {
            ColorScheme scheme = EltaBex.getApp().getColorScheme();
            setSelectionColor(scheme.getColor(EltaBexColors.FDS_SEL_COLOR));
            setSelectedTextColor(scheme.getColor(
                    EltaBexColors.FDS_SEL_TEXT_COLOR));
        }

        @Override
        public void paintComponent(Graphics g) {
            // force anti-aliased text
            ((Graphics2D) g).setRenderingHints(
                    new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
            super.paintComponent(g);
        }

        @Override
        protected void processMouseEvent(MouseEvent e) {
            // Right button events get custom handling, and only the press opens the menu; the
            // default text handling for them is skipped.
            if (e.getButton() == MouseEvent.BUTTON3) {
                // mouse pressed to show a popup menu

                // only handle mouse events when the mouse was pressed
                if (e.getID() != MouseEvent.MOUSE_PRESSED) {
                    return;
                }

                // if this position of the text pane is not already selected, then
                // move the caret to the location of this event
                int pos = viewToModel(e.getPoint());
                ObjDisp disp = getDisplay(pos);
                // A right-click on an object that is already selected keeps the current
                // multi-object selection; anywhere else the caret moves, and the caret listener
                // then selects the object under it.
                if (disp == null || !d_mediator.getSelectionModel().isSelected(
                        disp.obj)) {
                    d_proc.setCaretPosition(pos);
                }

                // invoke later in the event thread to pick up any pending
                // selection changes
                SwingUtilities.invokeLater(() -> {
                    JPopupMenu menu = Actions.getContextMenu(
                            d_mediator.getSelectionModel().getSelection());
                    if (menu != null) {
                        menu.show(this, e.getX(), e.getY());
                    }
                });
            } else {
                super.processMouseEvent(e);
            }
        }

        public void clearSyntax() {
            d_sMap.clearSyntax();
        }

        /**
         * Returning false keeps lines unwrapped, giving horizontal scrolling for long records.
         */
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }

        public void updateSyntax() {
            // Re-applies every syntax span starting from offset 0, which also removes the
            // selection style everywhere.
            updateSyntax(d_sMap.getMap(), 0);
        }

        public void updateSyntax(int start, int end) {
            // Keeps only the entries with keys in [start,end], sorted by offset and kept in order
            // by a LinkedHashMap, so the spans under one display are restyled left to right
            // starting at start.
            Map<Integer, String> map = d_sMap.getMap().entrySet().stream().filter(p
                    -> (p.getKey() >= start) && p.getKey() <= end).sorted((Map.Entry<Integer, String> a,
                            Map.Entry<Integer, String> b) -> Integer.compare(a.getKey(), b.getKey())).collect(Collectors.toMap(
                            Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));

            updateSyntax(map, start);
        }

        /**
         * Walks entries in map order; each entry's style replaces the attributes of the text from
         * the previous offset (starting at currIx) up to its own key. Entries must be in ascending
         * key order, otherwise the length would be negative.
         */
        public void updateSyntax(Map<Integer, String> map, int currIx) {
            StyledDocument doc = d_proc.getStyledDocument();
            int prevIx = currIx;
            for (Map.Entry<Integer, String> entry : map.entrySet()) {
                doc.setCharacterAttributes(prevIx, entry.getKey() - prevIx,
                        doc.getStyle(entry.getValue()), true);
                prevIx = entry.getKey();
            }
        }
    }

    private static class TextPaneWithLineNumbers extends guiPanel
            implements Scrollable {

        private static final long serialVersionUID = 4399351684684845435L;
        /**
         * Fixed grey tones for the number text and the panel background, independent of the color
         * scheme.
         */
        private static Color COLOR_FG = new Color(127, 127, 127),
                COLOR_BG = new Color(237, 237, 237);
        private TextPane d_textPane;
        private JComponent d_rowHeader;

        public TextPaneWithLineNumbers(TextPane textPane) {
            d_textPane = textPane;

            setLayout(new BorderLayout());

            add(d_textPane, BorderLayout.CENTER);

            // Header that paints line numbers only for the clipped area, placing each number's
            // baseline one pixel above the bottom of its line, right-aligned 4 px from the
            // header's right edge.
            d_rowHeader = new JComponent() {
                private static final long serialVersionUID = -1527734596283354023L;

                @Override
                public void paintComponent(Graphics g) {
                    super.paintComponent(g);

                    Rectangle visibleFull = getBounds();

                    Rectangle clip = g.getClipBounds();

                    FontMetrics fm = g.getFontMetrics();

                    // right edge for the line numbers and minimum header width
                    int textRight = visibleFull.width - 4, width = 8;
                    int fontHeight = fm.getHeight();
                    g.setColor(COLOR_FG);

                    // draw line numbers through the clip area, plus one below
                    int firstLine = Math.min(fontHeight, clip.y / fontHeight);
                    // With a 16 px line height and a clip from y 0 to 100, lastLine is 100/16+1 =
                    // 7, so one extra number below the visible area is drawn.
                    int lastLine = (clip.y + clip.height) / fontHeight + 1;
                    for (int line = firstLine; line <= lastLine; line++) {
                        String lineStr = Integer.toString(line);
                        Rectangle2D lineStrBounds = fm.getStringBounds(lineStr, g);
                        // Tracks the widest number plus 4 px padding on each side; the header
                        // never starts narrower than 8 px.
                        width = Math.max(width, 4 + (int) lineStrBounds.getWidth() + 4);
                        g.drawString(lineStr, textRight - (int) lineStrBounds.getWidth(),
                                line * fontHeight - 1);
                    }

                    // widen the header if the line numbers don't fit
                    if (getPreferredSize().width < width) {
                        d_rowHeader.setPreferredSize(new Dimension(width, 1));
                        d_rowHeader.revalidate();
                    }
                }

            };

            d_rowHeader.setFont(d_textPane.getFont());

            setBackground(COLOR_BG);
            setOpaque(true);
            d_rowHeader.setPreferredSize(new Dimension(40, 1));

            add(d_rowHeader, BorderLayout.WEST);
        }

        /**
         * Keeps the header and pane fonts in step with the wrapper. The null checks are needed
         * because Swing can call setFont during superclass construction, before the fields are
         * assigned.
         */
        @Override
        public void setFont(Font font) {
            super.setFont(font);
            if (d_rowHeader != null) {
                d_rowHeader.setFont(font);
            }
            if (d_textPane != null) {
                d_textPane.setFont(font);
            }
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return d_textPane.getPreferredScrollableViewportSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect,
                int orientation, int direction) {
            // Both unit and block scrolling move by one text line in either direction.
            return d_textPane.getFontMetrics(d_textPane.getFont()).getHeight();
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect,
                int orientation, int direction) {
            return d_textPane.getFontMetrics(d_textPane.getFont()).getHeight();
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Delegates sizing rules to the wrapped pane, so the wrapper also does not stretch to
            // the viewport width.
            return d_textPane.getScrollableTracksViewportWidth();
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return d_textPane.getScrollableTracksViewportHeight();
        }

    }

    /**
     * Content in the document with a location in the model source.
     */
    private static class ObjDisp {

        public final IPyroObject obj; // corresponding object
        public int start; // start in displayed text
        public int end; // end in displayed text
        public final FDSRenderRecord rec;

        public ObjDisp(IPyroObject obj, int start, int end, FDSRenderRecord rec) {
            this.obj = obj;
            this.start = start;
            this.end = end;
            this.rec = rec;
        }

        /**
         * Extends the span to the new end; the start of the first piece is kept.
         */
        public void append(int start, int end) {
            this.end = end;
        }

    }

    /**
     * Writer that inserts text into a document a line at a time, with no styling. Text is buffered
     * up to each newline and then inserted; the newline itself starts the next buffered piece.
     */
    private static class DocWriter extends Writer {

        private final StyledDocument d_doc;
        private final StringBuilder d_buffer;

        public DocWriter(StyledDocument doc) {
            d_doc = doc;
            d_buffer = new StringBuilder();
        }

        @Override
        public void close() throws IOException {
        }

        @Override
        public void flush() throws IOException {
        }

        /**
         * Counts both inserted and still-buffered characters.
         */
        public int size() {
            return d_doc.getLength() + d_buffer.length();
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            write(new String(cbuf, off, len));
        }

        @Override
        public void write(String str) throws IOException {
            // For "ab\ncd" the loop inserts "ab", leaves "\ncd" in the buffer, and inserts it only
            // when a later write contains a newline.
            int prev = 0;
            int loc = str.indexOf('\n');
            while (loc >= 0 && loc < str.length()) {
                d_buffer.append(str, prev, loc);
                try {
                    d_doc.insertString(d_doc.getLength(), d_buffer.toString(), null);
                } catch (BadLocationException e) {
                    // The insert is always at the current document length, which is a valid
                    // offset.
                    assert false;
                }
                d_buffer.setLength(0);
                prev = loc;
                loc = str.indexOf('\n', loc + 1);
            }
            d_buffer.append(str, prev, str.length());
        }
    }

    /**
     * Print renderer whose output goes through a DocWriter into the view's document. For each
     * rendered record it records an ObjDisp span for the record's object and copies the record's
     * syntax spans into the pane's SyntaxMap.
     */
    private class Renderer extends FDSPrintRenderer {

        private final StyledDocument d_doc;
        private IPyroObject d_prev = null;
        private final SyntaxMap d_sMap;
        /**
         * Counts OBST and HOLE records rendered so far in this pass, to cap how many of them
         * receive highlighting.
         */
        private int d_syntaxCounter;

        public Renderer(FDSRenderProps props, StyledDocument doc, SyntaxMap sMap) {
            super(new PrintWriter(new DocWriter(doc)), props);
            d_doc = doc;
            d_sMap = sMap;
            d_syntaxCounter = 0;
        }

        private int size() {
            return d_doc.getLength();
        }

        @Override
        public void render(FDSRenderRecord rec, IPyroObject obj) {
            // Measures the document length before and after rendering one record to find the
            // record's span.
            int size = size();
            SyntaxMap sMap = renderWithSyntax(rec, obj);
            int sizeAfter = size();
            // Marks the record's start so the style of text before it ends here.
            d_sMap.put(size, "SYMBOL_EMPTY");
            // Only objects that belong to a domain get a span that can be selected.
            if (obj != null && obj.getDomain() != null) {
                // -1 to avoid ending the styling of modified objects on newline
                if (sizeAfter > size) {
                    sizeAfter -= 1;
                }

                // The first rendering of an object creates its span; an immediately following
                // record for the same object extends it; later non-adjacent records for that
                // object do not change the span.
                ObjDisp d = d_displays.get(obj);
                if (d == null) {

                    d = new ObjDisp(obj, size, sizeAfter, rec);

                    // create display and add it to the map and display list
                    d_displays.put(obj, d);
                    // Records are rendered in document order, so appending here keeps
                    // d_displayList sorted by start, as getDisplayIndex requires.
                    d_displayList.add(d);

                }
                // continuing selection of an obj?
                else if (obj == d_prev) {
                    d.append(size, sizeAfter);

                }

            }
            //store previous object
            d_prev = obj;

            boolean enableHighlighting = true;
            int obstLimit = 4000;
            // Highlighting is on with a cap of 4000 OBST/HOLE records unless the application's
            // preferences say otherwise.
            if (EltaBex.getApp() != null) {
                enableHighlighting = PyroPrefs.getBoolean(PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE);
                obstLimit = PyroPrefs.getInt(PyroPrefs.SYNTAX_HIGHLIGHT_OBSTHOLELIMIT);
            }
            boolean useLimit = false;
            if (rec.getType().equals("OBST") || rec.getType().equals("HOLE")) {
                d_syntaxCounter++;
                // With a limit of 4000, the 4001st and later OBST or HOLE records are left
                // unstyled; other record types are not affected.
                if (obstLimit < d_syntaxCounter) {
                    useLimit = true;
                }
            }
            if (enableHighlighting && !useLimit && sMap != null) {
                // set character styles, each indicated by ix in map sMap
                Iterator<Map.Entry<Integer, String>> iter = sMap.getMap().entrySet().iterator();
                int currIx, prevIx;
                // The record's syntax offsets are relative to its start, so the root map's current
                // index is added to each key.
                currIx = d_sMap.getCurrIx();
                prevIx = currIx;

                while (iter.hasNext()) {
                    Map.Entry<Integer, String> entry = iter.next();
                    // Applies each entry's style from the previous absolute offset up to currIx
                    // plus that entry's key, using the styles of the document now in d_proc.
                    d_doc.setCharacterAttributes(prevIx, entry.getKey() + currIx - prevIx,
                            d_proc.getStyle(entry.getValue()), true);
                    prevIx = currIx + entry.getKey();
                }

                // Merged into the root map only when styled, so updateSyntax later re-applies
                // exactly the spans that were styled here.
                d_sMap.mergeSyntaxToRoot(sMap);
            }
        }

        public SyntaxMap renderWithSyntax(FDSRenderRecord rec, IPyroObject obj) {
            // Renders the record through the renderer's writer and returns its syntax map, which
            // may be null.
            return rec.renderRecord(d_writer, props(), d_fieldRenderer);
        }

    }

    /**
     * Popup entries for the unprocessed pane: each pairs a localized label with the name of a
     * standard Swing text action looked up in the pane's ActionMap.
     */
    private static enum UnprocAction {
        CUT(Intl.intl("Cut"), "cut-to-clipboard"),
        COPY(Intl.intl("Copy"), "copy-to-clipboard"),
        PASTE(Intl.intl("Paste"), "paste-from-clipboard"),
        SELECTALL(Intl.intl("Select All"), "select-all");

        private final String displayStr;
        private final String lookupStr;

        private UnprocAction(String display, String lookup) {
            this.displayStr = display;
            this.lookupStr = lookup;
        }

        public String display() {
            return displayStr;
        }

        public String lookup() {
            return lookupStr;
        }
    }

}
