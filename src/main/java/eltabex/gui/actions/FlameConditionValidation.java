/*
 * Checks before an FDS run that objects which depend on combustion have a reaction defined. When
 * an active reaction exists, nothing is reported. Otherwise it collects burner and general
 * surfaces, smoke detectors, aspirators and samplers, measuring devices whose quantity is
 * mixture-fraction only, and 2D and 3D slices with such quantities. The prompt lets the user
 * select these objects, or ignore the check when the reaction is defined in additional records.
 */
package eltabex.gui.actions;

import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.output.Slice;

public class FlameConditionValidation extends ARunFDSValidation {

	@Override
	public Collection<IPyroObject> validateModel(EltaBex sim, PyroMod mod) {
		// Any active reaction ends the check here, so no objects are gathered.
		if (mod.getReactions().getActiveReaction() != null)
			return Collections.emptySet();

		// The HashSet keeps each object only once, even if it is reached more than once.
		Collection<IPyroObject> objects = new HashSet<>();
		for (Surface surf : mod.getSurfaceMgr().flatten()) {
			if (surf.getSurfDesc() instanceof BurnerSurfDesc || surf.getSurfDesc() instanceof GeneralSurfDesc)
				objects.add(surf);
		}

		for (IDevice devc : mod.getDevices().flatten()) {
			if (devc instanceof SmokeDetector || devc instanceof Aspirator || devc instanceof AspiratorSampler) {
				objects.add(devc);
			} else if (devc instanceof AMeasuringDevc) {
				// For other measuring devices, only the quantity's mixFracOnly flag decides;
				// devices whose quantity lacks it are not reported.
				if (((AMeasuringDevc) devc).getQuantity().get().mixFracOnly)
					objects.add(devc);
			}
		}

		// Both the 2D and the 3D slice lists are tested the same way by their quantity's
		// mixFracOnly flag.
		for (Slice slc : mod.getSlcfList().flatten()) {
			if (slc.getQuantity().get().mixFracOnly)
				objects.add(slc);
		}

		for (Slice slc : mod.getSlcf3dList().flatten()) {
			if (slc.getQuantity().get().mixFracOnly)
				objects.add(slc);
		}

		return objects;
	}

	@Override
	public Prompt getPrompt(Window parent, int problemObjectCount) {
		String recState = Intl.intl("A reaction (&REAC) must be defined in order to simulate \n" //
				+ "burning in FDS. This model currently includes objects that\n" //
				+ "require a reaction, but no reaction has been specified.\n\n" //
				+ "Click OK to select objects that require an active reaction.\n\n" //
				+ "Click Ignore if you have defined a reaction in the Additional\n" //
				+ "Records section.");

		return new Prompt(parent, recState);
	}

}
