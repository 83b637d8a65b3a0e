package eltabex.domain.variant;

/**
 * The kind of variant value that leaves the property to FDS's default (the
 * parameter is not written).
 */
public class DefaultProfile implements IVarTypeProfile
    {
    public final String dispName;

    public DefaultProfile(String dispName)
        { this.dispName = dispName; }

    @Override
    public Variant.Type getType()
        { return Variant.Type.DEFAULT; }

    @Override
    public String getDisplayName()
        { return dispName; }

    @Override
    public Variant getDefaultValue()
        { return Variant.DEFAULT; }
    }
