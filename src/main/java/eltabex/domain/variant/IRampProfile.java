package eltabex.domain.variant;

import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.ramp.IRampInput;

/**
 * A kind of variant value given by a ramp.
 */
public interface IRampProfile extends IVarTypeProfile
    {
    /**
     * The inputs the ramp may follow in the model, the default input first.
     */
    Collection<IRampInput> getRampInputs(PyroMod mod);
    }
