/*
 * Describes a ramp-valued property: its display name, the fixed set of inputs a ramp may be keyed
 * on, and a default value. The default from a mode is an empty ramp over the first input, so that
 * input must carry a ramp input. getRampInputs builds the inputs offered to the user: the fixed
 * inputs, then a clock signal when SIGNALS is present without TIME, sorted with the first input
 * kept in front. When SIGNALS is present, every double-valued output pin of the model's
 * signal-source devices is appended after that, sorted by name. SIGNALS has no ramp input of its
 * own and only serves as a flag.
 */
package eltabex.domain.variant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;

public class DefRampProfile implements IRampProfile
    {
    public final String dispName;
    public final Input[] inputs;
    public final Variant defValue;

    public DefRampProfile(String dispName, int mode, Input... inputs)
        { this(dispName,newRamp(mode,inputs),inputs); }
    
    /**
     * Builds a ramp with no points whose input is the first listed input's ramp input, with the
     * mode passed through unchanged.
     */
    protected static Ramp newRamp(int mode, Input... inputs)
        {
        assert(inputs.length > 0 && inputs[0].val != null);
        return new Ramp(Collections.EMPTY_LIST,inputs[0].val,mode);
        }

    public DefRampProfile(String dispName, Ramp ramp, Input... inputs)
        { this(dispName,Variant.ramp(ramp),inputs); }

    protected DefRampProfile(String dispName, Variant defValue, Input... inputs)
        {
        // inputs[0] must be a real input, because getRampInputs treats the first collected element
        // as the default input.
        assert(inputs.length > 0 && inputs[0].val != null);
        this.dispName = dispName;
        this.inputs = inputs;
        this.defValue = defValue;
        }

    @Override
    public Variant.Type getType()
        { return Variant.Type.RAMP; }

    @Override
    public String getDisplayName()
        { return dispName; }

    @Override
    public Variant getDefaultValue()
        { return defValue; }

    @Override
    public Collection<IRampInput> getRampInputs(PyroMod mod)
        {
        List<IRampInput> inps = new ArrayList();
        // SIGNALS has a null val, so it is skipped here and only checked through test().
        for (Input i : inputs)
            if (i.val != null)
                inps.add(i.val);
        
        // Lets a signal-driven ramp still be keyed on time when TIME was not listed, by using the
        // first output pin of the shared clock device.
        if (test(Input.SIGNALS) && !test(Input.TIME))
            {
            IDoubleOutPin timeProd = (IDoubleOutPin)Clock.INSTANCE.getOutputPins().get(0);
            inps.add(new SignalInput(timeProd));
            }

        // The first collected element comes from inputs[0], and the assertions require it to be
        // non-null.
        final IRampInput defInput = inps.get(0); // default input is first element
        Comparator<IRampInput> byName = new Comparator<IRampInput>()
            {
            @Override
            public int compare(IRampInput a, IRampInput b)
                {
                // Puts the default input ahead of every other element, then orders the rest by
                // name ignoring case, so inputs HEAT, FLOW, MASS sort as HEAT, FLOW, MASS.
                if (a == defInput)
                    return -1;
                else if (b == defInput)
                    return 1;
                else
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            };

        Collections.sort(inps, byName);

        if (test(Input.SIGNALS))
            {
            // Built separately and appended, so device signals always follow the fixed inputs
            // instead of mixing with them in one sort.
            List<IRampInput> sigInps = new ArrayList();
            for (IDevice d: mod.getDevices().flatten())
                if (d instanceof ISignalSource)
                    {
                    ISignalSource sigSrc = (ISignalSource)d;
                    for (IOutPin outPin : sigSrc.getOutputPins())
                        if (outPin instanceof IDoubleOutPin)
                            {
                            IDoubleOutPin dSig = (IDoubleOutPin)outPin;
                            sigInps.add(new SignalInput(dSig));
                            }
                    }

            // None of these new SignalInput objects is defInput, so this sort is by name only.
            Collections.sort(sigInps, byName);

            inps.addAll(sigInps);
            }

        return inps;
        }

    /**
     * Identity comparison is enough because enum constants are singletons; listing a constant
     * twice makes no difference.
     */
    private boolean test(Input input)
        {
        for (Input i : inputs)
            if (i == input)
                return true;

        return false;
        }

    public static enum Input
        {
        TIME(RampInputs.TIME),
        HEAT(RampInputs.HEAT),
        PRESSURE(RampInputs.PRESSURE),
        XPOS(RampInputs.XPOS),
        ZPOS(RampInputs.ZPOS),
        MASS(RampInputs.MASS),
        FLOW(RampInputs.FLOW),
        SIGNALS(null);

        public final IRampInput val;

        private Input(IRampInput rampInput)
            { val = rampInput; }
        }
    }
