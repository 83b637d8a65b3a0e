package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import eltabex.domain.IPyroObject;
import eltabex.domain.evac.Pers;
import eltabex.domain.evac.PersList;

/**
 * Writes the model's person types as FDS+Evac PERS records, in the order of the model's list.
 * <p>
 * Some PERS parameters are not the person type's but the whole evacuation's: FDS+Evac takes
 * them for all persons. The simulation parameters hold them (their global person), written as a
 * PERS record of its own.
 */
public class PersRenderer extends AEvacRenderer {

    /** The global PERS parameters that are values of their own (listed in the record table). */
    public static final List<String> GLOBAL_PROPS = Collections.unmodifiableList (Arrays.asList (
            "I_FRIC_SW", "FC_DAMPING", "V_MAX", "V_ANGULAR_MAX", "V_ANGULAR", "TAU_CHANGE_DOOR",
            "DENS_INIT", "COLOR_METHOD", "I_HERDING_TYPE", "HUMAN_SMOKE_HEIGHT", "TDET_SMOKE_DENS",
            "SMOKE_MIN_SPEED", "SMOKE_MIN_SPEED_VISIBILITY",
            "OUTPUT_SPEED", "OUTPUT_MOTIVE_FORCE", "OUTPUT_MOTIVE_ANGLE", "OUTPUT_FED", "OUTPUT_OMEGA",
            "OUTPUT_DENSITY", "OUTPUT_ANGLE", "OUTPUT_CONTACT_FORCE", "OUTPUT_TOTAL_FORCE",
            "OUTPUT_ACCELERATION", "OUTPUT_NERVOUSNESS"));

    /**
     * The global PERS parameters held as colours: the colour of the dead agents (DEAD_COLOR),
     * written as a colour name or as DEAD_RGB.
     */
    public static final List<String> GLOBAL_PROPS_SPECIAL = Collections.unmodifiableList (Arrays.asList (
            "DEAD_COLOR"));

    private final PersList d_persons;

    /**
     * @param persons the model's person types, whose order the records follow
     */
    public PersRenderer (PersList persons) {
        // The record name and the domain class this renderer takes objects of.
        super ("PERS", Pers.class);
        d_persons = persons;
    }

    /** The person types in the order of the model's list; others after them. */
    @Override
    public Collection<IPyroObject> sortPyroObjects (Collection<IPyroObject> objs) {
        // Unlisted objects get Integer.MAX_VALUE and so sort after every listed one;
        // Collections.sort is stable, so they keep their relative order.
        final List<Pers> order = d_persons.flatten ();
        List<IPyroObject> sorted = new ArrayList<IPyroObject> (objs);
        Collections.sort (sorted, Comparator.comparingInt ((IPyroObject o) -> {
            // indexOf matches by equals and scans the whole list, so each comparison costs one
            // pass over the person types.
            int ix = order.indexOf (o);
            return ix < 0 ? Integer.MAX_VALUE : ix;
        }));
        return sorted;
    }
}
