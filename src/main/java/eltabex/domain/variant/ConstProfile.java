package eltabex.domain.variant;

import thunderheadeng.units.UnitDouble;

/**
 * The kind of variant value that is a constant of one unit type.
 */
public class ConstProfile implements IVarTypeProfile
    {
    public final String dispName;
    /**
     * unitType is the unit type the constant's value is in.
     */
    public final int unitType;
    public final Variant defValue;

    /**
     * @param unitType the unit type of the constant (see
     *    {@link eltabex.unitsystem.UnitSystem})
     * @param defValue the constant a property starts with; null when there is
     *    none to propose
     */
    public ConstProfile(String dispName, int unitType, UnitDouble defValue)
        {
        this.dispName = dispName;
        this.unitType = unitType;
        // The default is made into a variant once here. getDefaultValue then returns this same
        // instance every time.
        this.defValue = Variant.constant(defValue);
        }

    @Override
    public Variant.Type getType()
        { return Variant.Type.CONSTANT; }

    @Override
    public String getDisplayName()
        { return dispName; }

    @Override
    public Variant getDefaultValue()
        { return defValue; }
    }
