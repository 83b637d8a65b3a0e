/*
 * Holds one property value that is a constant UnitDouble, a Ramp, a FractionalRamp, or the default
 * marker. getType and the is-methods read only the runtime class of val. Serialization keeps the
 * default marker a singleton, and clone copies ramps deeply while sharing every other kind of
 * value.
 */
package eltabex.domain.variant;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.domain.ramp.Ramp;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class Variant implements Serializable, Cloneable
    {
    static final long serialVersionUID = 1;

    public static enum Type
        { DEFAULT, CONSTANT, RAMP, FRACTIONAL_RAMP }

    /**
     * Shared default value; isDefault tests identity against the marker inside it.
     */
    public static final Variant DEFAULT = new Variant(DefObj.INSTANCE);

    private static class DefObj implements Serializable
        {
        static final long serialVersionUID = 1;

        public static final DefObj INSTANCE = new DefObj();

        /**
         * Swaps a deserialized marker for the shared instance, so the identity test in isDefault
         * still holds after reading.
         */
        private Object readResolve()
            throws ObjectStreamException
            { return INSTANCE; }
        }

    public final Object val;

    private Variant(Object val)
        { this.val = val; }

    @Override
    public boolean equals(Object o)
        {
        if (!(o instanceof Variant)) return false;
        Variant other = (Variant)o;
        return theUtil.equal(val,other.val);
        }
    
    @Override
    public int hashCode()
        { return 2508582 + theUtil.hashCode(val.hashCode()); }

    /**
     * A stream that yields a null val becomes the shared DEFAULT; every other value keeps this
     * instance.
     */
    private Object readResolve()
        throws ObjectStreamException
        { return val == null ? DEFAULT : this; }

    @Override
    public Variant clone()
        {
        // Constants and the default are returned as they are, so only ramp contents are copied.
        Variant result = this;
        if (val instanceof Ramp)
            {
            Ramp ramp = (Ramp)val;
            result = new Variant(ramp.clone());
            }
        else if (val instanceof FractionalRamp)
            {
            FractionalRamp fracRamp = (FractionalRamp)val;
            // The constant input is shared with the source, and only the ramp is cloned.
            result = new Variant(new FractionalRamp(fracRamp.constInput,(Ramp)fracRamp.fractionalRamp.clone()));
            }

        return result;
        }

    public boolean isConstant()
        { return val instanceof UnitDouble; }

    public boolean isRamp()
        { return val instanceof Ramp; }

    public boolean isFractionalRamp()
        { return val instanceof FractionalRamp; }

    public boolean isDefault()
        { return val == DefObj.INSTANCE; }

    public Type getType()
        {
        // Any value that is not a UnitDouble, Ramp or FractionalRamp reports DEFAULT.
        if (isConstant())
            return Type.CONSTANT;
        else if (isRamp())
            return Type.RAMP;
        else if (isFractionalRamp())
            return Type.FRACTIONAL_RAMP;
        else
            return Type.DEFAULT;
        }

    public static Variant constant(UnitDouble val)
        { return new Variant(val); }

    public static Variant constant(double val, Unit unit)
        { return constant(new UnitDouble(val,unit)); }

    public static Variant ramp(Ramp rampF)
        { return new Variant(rampF); }

    public static Variant def()
        { return DEFAULT; }

    public static class FractionalRamp implements Serializable
        {
        static final long serialVersionUID = 1;

        public final UnitDouble constInput;
        public final Ramp fractionalRamp;

        /**
         * Private, so instances come only from the fracRamp factories.
         */
        private FractionalRamp(UnitDouble inp, Ramp ramp)
            {
            constInput = inp;
            fractionalRamp = ramp;
            }
        }

    public static Variant fracRamp(double constIn, Unit unit, Ramp fracRampF)
        { return fracRamp(new UnitDouble(constIn,unit),fracRampF); }

    public static Variant fracRamp(UnitDouble constIn, Ramp fracRampF)
        { return new Variant(new FractionalRamp(constIn,fracRampF)); }
    }
