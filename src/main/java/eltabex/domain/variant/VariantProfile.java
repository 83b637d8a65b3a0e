package eltabex.domain.variant;

/**
 * The kinds of value a variant property may take, in the order they are
 * offered; the first is the kind a property starts with.
 */
public class VariantProfile
    {
    private final IVarTypeProfile[] d_profiles;

    public VariantProfile(IVarTypeProfile... profiles)
        {
        // At least one kind is needed, since getDefault reads the first. This is checked only with
        // assertions on.
        assert(profiles.length > 0);
        // The array is stored as given. getAllowableTypes hands out copies, so callers can't
        // change the order.
        d_profiles = profiles;
        }

    /** The kinds of value offered, in order. */
    public IVarTypeProfile[] getAllowableTypes()
        { return d_profiles.clone(); }

    /** The value a property starts with: the first kind's default value. */
    public Variant getDefault()
        { return d_profiles[0].getDefaultValue(); }
    }
