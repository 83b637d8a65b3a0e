/*
 * Holds the settings used when rendering FDS output: how doubles are formatted, the separator
 * placed between fields (single-line or multi-line), a function that picks raster grids from
 * solver objects, and three boolean flags. pushProps saves the seven settings onto a stack in a
 * fixed order and popProps restores them in reverse. imprint uses that stack to copy another
 * instance's settings into this one, and clone gives a copy with its own empty stack.
 */
package eltabex.io.fds;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Stack;
import java.util.function.Function;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.Formatter;
import thunderheadeng.util.theUtil;

public class FDSRenderProps implements Cloneable {
    public static interface IRasterGridSupplier extends Function<Collection<? extends IPyroObject>, Collection<Grid>> {
    }

    public static interface IDecimalFormatter {
        String format(double d);
    }

    public static class ScientificFormatter implements IDecimalFormatter {
        @Override
        public String format(double d) {
            return SCIENTIFIC_FORMAT.format(d);
        }

        /**
         * One static instance is shared by all ScientificFormatter objects and by
         * EasyReadFormatter; with the US locale and this pattern, 1234.5 becomes "1.2345000E003".
         */
        private final static DecimalFormat SCIENTIFIC_FORMAT = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        static {
            SCIENTIFIC_FORMAT.applyPattern("0.0000000E000");
        }
    }

    @Deprecated
    public static class EasyReadFormatter implements IDecimalFormatter {
        @Override
        public String format(double d) {
            // Four decimals for magnitudes 0.01 to 0.4999 (0.25 gives "0.2500"), two for 0.5 to
            // 999 or exactly zero (12.3 gives "12.30"); anything else, including 0.003 or values
            // between 0.4999 and 0.5, falls to scientific.
            if (Math.abs(d) >= 0.01 && Math.abs(d) <= 0.4999) {
                return DECIMAL_FORMAT_4.format(d);
            }
            else if ((Math.abs(d) >= 0.5 && Math.abs(d) <= 999) || d == 0) {
                return DECIMAL_FORMAT_2.format(d);
            }
            else {
                return ScientificFormatter.SCIENTIFIC_FORMAT.format(d);
            }
        }

        private static final DecimalFormat DECIMAL_FORMAT_4 = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        private static final DecimalFormat DECIMAL_FORMAT_2 = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        static {
            DECIMAL_FORMAT_4.applyPattern("0.0000");
            DECIMAL_FORMAT_2.applyPattern("0.00");
        }
    }

    public static class GeneralFormatter implements IDecimalFormatter {

        public GeneralFormatter(int precision) {
            this.precision = precision;
            d_formatter = new Formatter(Locale.US);
        }

        @Override
        public String format(double d) {
            // The precision fixed at construction is passed on every call.
            return d_formatter.format(d, precision);
        }

        private final Formatter d_formatter;
        public final int precision;
    }

    public static class AlignedFormatter implements IDecimalFormatter {

        public AlignedFormatter(int width, int numDecimals) {
            this.width = width;
            this.numDecimals = numDecimals;

            d_format = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
            // Builds "0." followed by numDecimals zeros, so numDecimals 3 gives the pattern
            // "0.000".
            char[] pattern = new char[2 + numDecimals];
            Arrays.fill(pattern, '0');
            pattern[1] = '.';
            d_format.applyPattern(new String(pattern));
        }

        @Override
        public String format(double d) {
            String v = d_format.format(d);

            // Width is a minimum: results already that long or longer are returned without padding
            // or truncation.
            if (v.length() >= width) return v;

            // Left-pads with spaces so numbers right-align; with width 8, "3.142" gets shift 3 and
            // becomes "   3.142".
            final char[] align = new char[width];
            final int shift = width - v.length();
            for (int i = 0; i < shift; ++i) {
                align[i] = ' ';
            }
            for (int i = shift; i < width; ++i) {
                align[i] = v.charAt(i - shift);
            }
            return new String(align);
        }

        private final DecimalFormat d_format;
        public final int width;
        public final int numDecimals;
    }

    public FDSRenderProps() {
        d_propStack = new Stack<>();
        // Uses the platform line ending, which setRenderMultiLine builds into the multi-line
        // separator.
        d_newline = System.getProperty("line.separator");

        d_expandBoundaryHoles = false;
        d_linkPyroGeom = true;
        d_mergeFDSCells = true;
    }

    public static Collection<Grid> getDefaultRasterGrids(Collection<? extends IPyroObject> solverObjects) {
        // The default raster-grid supplier keeps only the Grid instances among the solver objects
        // that pass an EnabledFilter.
        return theUtil.filter(solverObjects, Grid.class, new EnabledFilter());
    }

    @Override
    public FDSRenderProps clone() {
        try {
            // Object.clone copies fields shallowly, so the formatter and grid supplier objects are
            // shared with the original; only the stack is replaced, so saved states are not
            // shared.
            final FDSRenderProps p = (FDSRenderProps) super.clone();
            p.d_propStack = new Stack<>();
            return p;
        } catch (CloneNotSupportedException ex) {
            // Unreachable because the class implements Cloneable; with assertions off this would
            // return null.
            assert false;
            return null;
        }
    }

    public void imprint(FDSRenderProps p) {
        // Pushes p's current settings onto p's own stack, then pops them into this object, leaving
        // p's stack as it was; d_newline is not copied.
        p.pushProps();
        popProps(p.d_propStack);
    }

    public String getNewline() {
        return d_newline;
    }

    public void pushProps() {
        // The push order must match popProps exactly in reverse; a new setting has to be added to
        // both.
        d_propStack.push(d_formatter);
        d_propStack.push(d_renderMultiLine);
        d_propStack.push(d_fieldSep);
        d_propStack.push(d_mergeFDSCells);
        d_propStack.push(d_expandBoundaryHoles);
        d_propStack.push(d_getRasterGrids);
        d_propStack.push(d_linkPyroGeom);
    }

    public void popProps() {
        popProps(d_propStack);
    }

    /**
     * Returns the live stack, so changes through it affect later pops.
     */
    public Stack<Object> getProps() {
        return d_propStack;
    }

    private void popProps(Stack<Object> props) {
        // Popping an empty stack throws EmptyStackException, and values pushed out of order fail
        // these casts with ClassCastException.
        d_linkPyroGeom = (boolean) props.pop();
        d_getRasterGrids = (IRasterGridSupplier) props.pop();
        d_expandBoundaryHoles = (boolean) props.pop();
        d_mergeFDSCells = (boolean) props.pop();
        d_fieldSep = (String) props.pop();
        d_renderMultiLine = (boolean) props.pop();
        d_formatter = (IDecimalFormatter) props.pop();
    }

    public void setRasterGridSupplier(IRasterGridSupplier supplier) {
        d_getRasterGrids = supplier;
    }

    public IRasterGridSupplier getRasterGridSupplier() {
        return d_getRasterGrids;
    }

    public boolean expandBoundaryHoles() {
        return d_expandBoundaryHoles;
    }

    public void setExpandBoundaryHoles(boolean expand) {
        d_expandBoundaryHoles = expand;
    }

    public boolean getLinkPyroGeom() {
        return d_linkPyroGeom;
    }

    public void setLinkPyroGeom(boolean set) {
        d_linkPyroGeom = set;
    }

    public boolean mergeFDSCells() {
        return d_mergeFDSCells;
    }

    public void setMergeFDSCells(boolean merge) {
        d_mergeFDSCells = merge;
    }

    public void setDecimalFormatter(IDecimalFormatter formatter) {
        d_formatter = formatter;
    }

    public IDecimalFormatter getDecimalFormatter() {
        return d_formatter;
    }

    public boolean renderMultiLine() {
        return d_renderMultiLine;
    }

    public void setRenderMultiLine(boolean render) {
        d_renderMultiLine = render;
        // The separator is kept in step with the flag here: multi-line gives a comma, a newline
        // and six spaces of indent; otherwise ", ".
        d_fieldSep = d_renderMultiLine ? "," + d_newline + "      " : ", ";
    }

    public String getFieldSep() {
        return d_fieldSep;
    }

    public String renderDouble(double d) {
        return d_formatter.format(d);
    }

    private Stack<Object> d_propStack;
    /**
     * Defaults are scientific numbers on a single line.
     */
    private IDecimalFormatter d_formatter = new ScientificFormatter();
    private boolean d_renderMultiLine = false;
    private String d_fieldSep = ", ";
    private final String d_newline;
    private IRasterGridSupplier d_getRasterGrids = FDSRenderProps::getDefaultRasterGrids;
    /**
     * These three flags get their starting values in the constructor.
     */
    private boolean d_mergeFDSCells;
    private boolean d_expandBoundaryHoles;
    private boolean d_linkPyroGeom;
}
