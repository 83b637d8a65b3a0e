/*
 * Defines the colour property keys used for display and a colour manager that registers four
 * schemes: a shared Default, Black Background, White Background and Custom. setBlackColors and
 * setWhiteColors fill the black and white schemes from code, and Custom starts as a copy of the
 * black values. load and store wrap the superclass persistence. After loading, the code-defined
 * colours are written back into the built-in schemes. Before storing, those schemes are removed so
 * that only the rest are saved, and they are added back afterwards.
 */
package eltabex;

import java.awt.Color;
import java.util.Properties;

import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.scene3d.SceneColors;
import thunderheadeng.util.IPropertySet;

public class EltaBexColors extends ColorMgr {
    /**
     * Each Prop pairs the key a scheme stores the colour under with a default colour. The schemes
     * below override most of these defaults.
     */
    public static final IPropertySet.Prop<Color> BACKGROUND_COLOR = new IPropertySet.Prop<Color>("background", new Color(0x54596E));
    public static final IPropertySet.Prop<Color> TEXT_COLOR = new IPropertySet.Prop<Color>("text", Color.green);
    /**
     * Color.YELLOW.brighter() is still (255, 255, 0): brighter divides each channel by 0.7 but
     * caps it at 255, and a zero channel stays zero.
     */
    public static final IPropertySet.Prop<Color> OBST_HIGHLIGHT_COLOR = new IPropertySet.Prop<Color>("obst.highlight", Color.YELLOW.brighter());
    public static final IPropertySet.Prop<Color> GROUP_HIGHLIGHT_COLOR = new IPropertySet.Prop<Color>("group.highlight", Color.YELLOW.brighter());
    public static final IPropertySet.Prop<Color> GRID_COLOR = new IPropertySet.Prop<Color>("grid", new Color(0x626262));
    /**
     * ORANGE is (255, 200, 0). brighter gives min(255/0.7, 255) = 255 and min(200/0.7 ≈ 285, 255)
     * = 255, so this default equals bright yellow (255, 255, 0).
     */
    public static final IPropertySet.Prop<Color> THCP_COLOR = new IPropertySet.Prop<Color>("thcp", Color.ORANGE.brighter());
    public static final IPropertySet.Prop<Color> HEAT_DETECTOR_COLOR = new IPropertySet.Prop<Color>("heatDetector", Color.RED);
    public static final IPropertySet.Prop<Color> SMOKE_DETECTOR_COLOR = new IPropertySet.Prop<Color>("smokeDetector", Color.GREEN);
    public static final IPropertySet.Prop<Color> SPRK_COLOR = new IPropertySet.Prop<Color>("sprk", Color.BLUE);

    public static final IPropertySet.Prop<Color> AXIS_COLOR = new IPropertySet.Prop<Color>("axis", Color.YELLOW);
    public static final IPropertySet.Prop<Color> AXIS_BOX_COLOR = new IPropertySet.Prop<Color>("axis.box", new Color(0x696F89));
    public static final IPropertySet.Prop<Color> AXIS_TEXT_COLOR = new IPropertySet.Prop<Color>("axis.text", new Color(0xCCCCCC));
    public static final IPropertySet.Prop<Color> BOUNDARY_LINE_COLOR = new IPropertySet.Prop<Color>("boundary.line", Color.WHITE);
    public static final IPropertySet.Prop<Color> OBST_COLOR = new IPropertySet.Prop<Color>("obst", Color.RED);
    public static final IPropertySet.Prop<Color> SNAP_TO_GRID_COLOR = new IPropertySet.Prop<Color>("snapto.grid", new Color(0x61667F));
    public static final IPropertySet.Prop<Color> SNAP_TO_POINTS_COLOR = new IPropertySet.Prop<Color>("snapto.points", new Color(0x898FA9));
    /**
     * Float channels are scaled by 255 and rounded, so 0.65f becomes 166 in each channel.
     */
    public static final IPropertySet.Prop<Color> ORIGIN2D_COLOR = new IPropertySet.Prop<Color>("origin2D", new Color(0.65f, 0.65f, 0.65f));

    /**
     * These three reuse the Prop objects from SceneColors instead of creating new ones, so a
     * colour set here is read under exactly the keys the scene code uses.
     */
    public static final IPropertySet.Prop<Color> TOOL_COLOR = SceneColors.TOOL_COLOR;
    public static final IPropertySet.Prop<Color> TOOL_GUIDES_COLOR = SceneColors.TOOL_GUIDES_COLOR;
    public static final IPropertySet.Prop<Color> SNAP_POINT_COLOR = SceneColors.SNAP_POINT_COLOR;

    /**
     * Syntax colours for FDS text. setBlackColors and setWhiteColors both set them to these same
     * defaults, so they look the same under either scheme.
     */
    public static final IPropertySet.Prop<Color> FDS_SEL_COLOR = new IPropertySet.Prop<Color>("fds.selection", new Color(225, 236, 255));
    public static final IPropertySet.Prop<Color> FDS_SEL_TEXT_COLOR = new IPropertySet.Prop<Color>("fds.selection.text", Color.black);
    public static final IPropertySet.Prop<Color> FDS_KEYWORD_COLOR = new IPropertySet.Prop<Color>("fds.keyword", new Color(127, 0, 85));
    public static final IPropertySet.Prop<Color> FDS_SPECIAL_COLOR = new IPropertySet.Prop<Color>("fds.symbol", Color.black);
    public static final IPropertySet.Prop<Color> FDS_REFERENCE_COLOR = new IPropertySet.Prop<Color>("fds.textval", new Color(0, 0, 196));
    public static final IPropertySet.Prop<Color> FDS_VALUE_COLOR = new IPropertySet.Prop<Color>("fds.numberval", Color.black);
    public static final IPropertySet.Prop<Color> FDS_COMMENT_COLOR = new IPropertySet.Prop<Color>("fds.comment", new Color(63, 127, 95));

    private ColorScheme d_defaultColors = null;
    /**
     * Kept so load and store can reset, remove and re-add these two built-in schemes. The Custom
     * scheme is not held in a field and is left to the superclass.
     */
    private ColorScheme d_blackBackground = null;
    private ColorScheme d_whiteBackground = null;
    private ColorScheme d_custom = null;

    /**
     * Static, so every EltaBexColors instance registers and resets the same Default scheme object.
     * The only colours this class sets on it are the three tool colours in setDefaultColors.
     */
    public static final ColorScheme DEFAULT = new ColorScheme(Intl.intl("Default"));

    /**
     * Registers the schemes in the order Default, Black, White, Custom and makes Default current.
     * The chained assignments fill the fields that load and store later dereference, so they must
     * run before either is called.
     */
    public EltaBexColors() {
        ColorScheme scheme = null;

        addScheme(DEFAULT);
        setCurrentColorScheme(DEFAULT);

        scheme = d_blackBackground = new ColorScheme(Intl.intl("Black Background"));
        setBlackColors(scheme);
        addScheme(scheme);

        scheme = d_whiteBackground = new ColorScheme(Intl.intl("White Background"));
        setWhiteColors(scheme);
        addScheme(scheme);

        // Custom is seeded with the black values but is never reset on load or removed on store,
        // unlike the other three. Whatever super.load puts into it is kept.
        scheme = new ColorScheme(Intl.intl("Custom"));
        setBlackColors(scheme);
        addScheme(scheme);
    }

    @Override
    public void load(Properties properties) {
        // The superclass reads the saved schemes first. The three calls after it then overwrite
        // the built-in schemes, so saved values never replace the colours defined in code.
        super.load(properties);

        // we don't want to persist these
        setBlackColors(d_blackBackground);
        setWhiteColors(d_whiteBackground);
        // Only the three tool colours of Default are reset here; other keys in Default are left as
        // they are.
        setDefaultColors(DEFAULT);
    }

    /**
     * Sets the tool, guide and snap-point colours. The floats 0.576f, 0.822f and 1f map to (147,
     * 210, 255).
     */
    private void setDefaultColors(ColorScheme scheme) {
        scheme.setColor(TOOL_COLOR, new Color(0.576f, 0.822f, 1f));
        scheme.setColor(TOOL_GUIDES_COLOR, new Color(0.376f, 0.722f, 1f));
        scheme.setColor(SNAP_POINT_COLOR, Color.BLUE.brighter());
    }

    private void setBlackColors(ColorScheme scheme) {
        scheme.setColor(BACKGROUND_COLOR, Color.BLACK);
        scheme.setColor(TEXT_COLOR, Color.WHITE);
        // darker multiplies each channel by 0.7 and truncates, so this highlight is (178, 178, 0).
        scheme.setColor(OBST_HIGHLIGHT_COLOR, Color.YELLOW.darker());
        scheme.setColor(GROUP_HIGHLIGHT_COLOR, Color.YELLOW.brighter());
        // Float colour: 0.3f gives 77 and 0.4f gives 102, so the grid is (77, 77, 102).
        scheme.setColor(GRID_COLOR, new Color(0.3f, 0.3f, 0.4f));
        scheme.setColor(THCP_COLOR, Color.ORANGE.brighter());
        scheme.setColor(HEAT_DETECTOR_COLOR, Color.RED);
        scheme.setColor(SMOKE_DETECTOR_COLOR, Color.GREEN);
        scheme.setColor(SPRK_COLOR, Color.BLUE);
        
        scheme.setColor(AXIS_COLOR, Color.YELLOW);
        scheme.setColor(AXIS_BOX_COLOR, Color.DARK_GRAY);
        scheme.setColor(AXIS_TEXT_COLOR, Color.WHITE);
        scheme.setColor(OBST_COLOR, Color.RED);
        scheme.setColor(SNAP_TO_GRID_COLOR, Color.DARK_GRAY);
        scheme.setColor(ORIGIN2D_COLOR, new Color(0.45f, 0.45f, 0.45f));
        scheme.setColor(SNAP_TO_POINTS_COLOR, Color.LIGHT_GRAY);
        scheme.setColor(TOOL_COLOR, Color.GREEN);
        // Two darker steps take green from 255 to 178 and then to 124, giving (0, 124, 0).
        scheme.setColor(TOOL_GUIDES_COLOR, Color.GREEN.darker().darker());
        scheme.setColor(BOUNDARY_LINE_COLOR, Color.WHITE);
        scheme.setColor(SNAP_POINT_COLOR, Color.GREEN.brighter());

        scheme.setColor(FDS_SEL_COLOR, new Color(225, 236, 255));
        scheme.setColor(FDS_SEL_TEXT_COLOR, Color.black);
        scheme.setColor(FDS_KEYWORD_COLOR, new Color(127, 0, 85));
        scheme.setColor(FDS_SPECIAL_COLOR, Color.black);
        scheme.setColor(FDS_REFERENCE_COLOR, new Color(0, 0, 196));
        scheme.setColor(FDS_VALUE_COLOR, Color.black);
        scheme.setColor(FDS_COMMENT_COLOR, new Color(63, 127, 95));
    }

    /**
     * Sets the same keys as setBlackColors with light-background values, and writes only to the
     * scheme passed in.
     */
    private static void setWhiteColors(ColorScheme scheme) {
        scheme.setColor(BACKGROUND_COLOR, Color.white);
        scheme.setColor(TEXT_COLOR, Color.black);
        scheme.setColor(OBST_HIGHLIGHT_COLOR, Color.YELLOW.darker());
        scheme.setColor(GROUP_HIGHLIGHT_COLOR, Color.YELLOW.brighter());
        scheme.setColor(GRID_COLOR, new Color(0.3f, 0.3f, 0.4f));
        scheme.setColor(THCP_COLOR, Color.ORANGE.brighter());
        scheme.setColor(HEAT_DETECTOR_COLOR, Color.RED);
        scheme.setColor(SMOKE_DETECTOR_COLOR, Color.GREEN);
        scheme.setColor(SPRK_COLOR, Color.BLUE);

        scheme.setColor(AXIS_COLOR, Color.blue);
        scheme.setColor(AXIS_BOX_COLOR, Color.lightGray);
        scheme.setColor(AXIS_TEXT_COLOR, Color.black);
        scheme.setColor(OBST_COLOR, Color.RED);
        scheme.setColor(SNAP_TO_GRID_COLOR, new Color(0.9f, 0.9f, 0.9f));
        // ORIGIN2D is pure black here; on the black scheme it is 0.45f grey, which is (115, 115,
        // 115).
        scheme.setColor(ORIGIN2D_COLOR, new Color(0f, 0f, 0f));
        scheme.setColor(SNAP_TO_POINTS_COLOR, new Color(0.55f, 0.55f, 0.55f));
        // 0.251f maps to 64, so the tool colour is (64, 64, 255).
        scheme.setColor(TOOL_COLOR, new Color(0.251f, 0.251f, 1f));
        scheme.setColor(TOOL_GUIDES_COLOR, new Color(0.376f, 0.722f, 1f));
        scheme.setColor(BOUNDARY_LINE_COLOR, Color.BLACK);
        scheme.setColor(SNAP_POINT_COLOR, Color.BLUE.brighter());

        scheme.setColor(FDS_SEL_COLOR, new Color(225, 236, 255));
        scheme.setColor(FDS_SEL_TEXT_COLOR, Color.black);
        scheme.setColor(FDS_KEYWORD_COLOR, new Color(127, 0, 85));
        scheme.setColor(FDS_SPECIAL_COLOR, Color.black);
        scheme.setColor(FDS_REFERENCE_COLOR, new Color(0, 0, 196));
        scheme.setColor(FDS_VALUE_COLOR, Color.black);
        scheme.setColor(FDS_COMMENT_COLOR, new Color(63, 127, 95));
    }

    /**
     * Removes the three built-in schemes by name so super.store writes only the remaining ones,
     * such as Custom. It then adds the same objects back so they stay available in the running
     * program. The removal must come before super.store and the re-adding after it.
     */
    @Override
    public void store(Properties properties) {
        // we don't want to persist these
        removeScheme(d_blackBackground.getName());
        removeScheme(d_whiteBackground.getName());
        removeScheme(DEFAULT.getName());

        super.store(properties);

        // add back our auto schemes
        addScheme(d_blackBackground);
        addScheme(d_whiteBackground);
        addScheme(DEFAULT);
    }
}
