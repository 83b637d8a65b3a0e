package eltabex.domain.variant;

/**
 * One of the kinds of value a variant property may take (default, constant,
 * ramp, ...), with how it is shown and the value it starts with.
 */
public interface IVarTypeProfile
    {
    /** The kind of variant this profile gives. */
    Variant.Type getType();

    /** The name shown for this kind of value. */
    String getDisplayName();

    /** The value a property starts with when this kind is chosen. */
    Variant getDefaultValue();
    }
