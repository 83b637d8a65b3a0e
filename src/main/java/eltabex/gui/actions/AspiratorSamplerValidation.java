/*
 * Flags a half-built aspiration setup before an FDS run. If the model has aspirators but no
 * samplers, the aspirators are returned as the problem objects, and if it has samplers but no
 * aspirators, the samplers are returned. The prompt explains that both parts are needed and offers
 * to select the returned devices or ignore the problem and run.
 */
package eltabex.gui.actions;

import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;

public class AspiratorSamplerValidation extends ARunFDSValidation {

    @Override
    public Collection<IPyroObject> validateModel(EltaBex sim, PyroMod mod) {
        // Both collections come from the model's devices filtered by type, and the checks below
        // only test whether each one is empty.
        Collection<IDevice> aspirators = mod.getDevices().flatten(device -> device instanceof Aspirator);
        Collection<IDevice> samplers = mod.getDevices().flatten(device -> device instanceof AspiratorSampler);

        if (aspirators.isEmpty() && !samplers.isEmpty())
            return samplers.stream().map(IPyroObject.class::cast).collect(Collectors.toList());

        if (!aspirators.isEmpty() && samplers.isEmpty())
            return aspirators.stream().map(IPyroObject.class::cast).collect(Collectors.toList());

        // Having both kinds, or neither, counts as no problem: one aspirator with one sampler
        // passes, and so does a model with no aspiration devices at all.
        return Collections.emptyList();
    }

    @Override
    public Prompt getPrompt(Window parent, int problemObjectCount) {
        String recState = Intl.intl("Aspiration detection systems in FDS require two \ncomponents, an aspirator, and an aspirator sampler.\n" //
                + "EltaBex has detected that the current model has \nincompletely defined aspiration systems. \n\n" //
                + "Click OK to select the incomplete devices.\n\n" //
                + "Click Ignore to disregard the problem and run FDS.");

        return new Prompt(parent, recState);
    }
}
