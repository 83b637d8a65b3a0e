/*
 * Ramp profile whose default value is a fractional ramp, which pairs a constant unit value with a
 * ramp. It also records the unit type of that constant for callers.
 */
package eltabex.domain.variant;

import eltabex.domain.ramp.Ramp;

import thunderheadeng.units.UnitDouble;

public class FractionalRampProfile extends DefRampProfile
    {
    /**
     * Taken from the constructor argument; the constant value's own unit is not checked against
     * it.
     */
    public final int constUnitType;

    public FractionalRampProfile(String dispName, int unitType, UnitDouble constInp, int mode, Input... inputs)
        { this(dispName,unitType,constInp,newRamp(mode,inputs),inputs); }

    public FractionalRampProfile(String dispName, int unitType, UnitDouble constInp, Ramp fracRamp, Input... inputs)
        {
        super(dispName,Variant.fracRamp(constInp,fracRamp),inputs);
        this.constUnitType = unitType;
        }

    @Override public Variant.Type getType()
        { return Variant.Type.FRACTIONAL_RAMP; }
    }
