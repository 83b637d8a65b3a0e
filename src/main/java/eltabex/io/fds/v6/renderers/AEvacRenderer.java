package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.evac.AEvacObject;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

/**
 * Writes FDS+Evac objects of one type as records of their type: the ID (the object's name), then
 * the parameters the object holds, in order. A colour is written as a colour name or an RGB
 * triple (COLOR or RGB, AVATAR_COLOR or AVATAR_RGB, DEAD_COLOR or DEAD_RGB). A parameter the
 * record table doesn't list, or whose value is not of the type it lists, is written as the value
 * is (a custom parameter).
 */
public abstract class AEvacRenderer extends AFDS6Renderer {

    private final String d_recordType;
    private final Class<? extends AEvacObject> d_type;

    protected AEvacRenderer (String recordType, Class<? extends AEvacObject> type) {
        d_recordType = recordType;
        d_type = type;
    }

    @Override
    public void getPyroTypes (Set<Class<? extends IPyroObject>> types) {
        types.add (d_type);
    }

    @Override
    protected boolean render (IFDSRecordRenderer renderer, IPyroObject pyroObj) {
        AEvacObject obj = (AEvacObject) pyroObj;

        FDSRenderRecord rec = FDS6Const.newRenderRecord (d_recordType);
        rec.setValue ("ID", obj.getName ());
        for (Map.Entry<String, Object> e : obj.getProps ().entrySet ()) {
            // ID is already written from the name; an ID among the props must not override it.
            if (!e.getKey ().equals ("ID")) {
                renderParam (rec, renderer.props (), e.getKey (), e.getValue ());
            }
        }
        renderer.render (rec, pyroObj);
        return true;
    }

    private static void renderParam (FDSRenderRecord rec, FDSRenderProps props, String param, Object value) {
        FDSRecordSpec spec = rec.getSpec ();
        // A colour parameter maps to its RGB twin by suffix: AVATAR_COLOR becomes AVATAR_RGB.
        if (value instanceof Color && param.endsWith ("COLOR")) {
            Color color = (Color) value;
            String rgbParam = param.substring (0, param.length () - "COLOR".length ()) + "RGB";
            // When the table lists both parameters, renderColor chooses between a colour name and
            // an RGB triple.
            if (spec.fields.containsKey (param) && spec.fields.containsKey (rgbParam)) {
                renderColor (rec, true, color, rgbParam, param, null);
                return;
            }
            // Otherwise the colour goes out as an RGB triple of doubles: pure red is [255.0, 0.0,
            // 0.0].
            param = rgbParam;
            value = Arrays.asList ((double) color.getRed (), (double) color.getGreen (), (double) color.getBlue ());
        }

        // A value of the listed type is set as it is; any other is formatted by the record table
        // and written as text under its parameter.
        if (fits (spec.fields.get (param), value)) {
            rec.setValue (param, value, false);
        } else {
            Pair<String, String> field = spec.renderField (props, param, value);
            rec.addUnknownProp (field.v1, Arrays.asList (field.v2));
        }
    }

    /** Whether the value can be set to the parameter of the record table. */
    private static boolean fits (FDSRecordSpec.Field field, Object value) {
        if (field == null) {
            return false;
        }
        if (field instanceof FDSRecordSpec.ArrayFld) {
            FDSRecordSpec.ArrayFld arrField = (FDSRecordSpec.ArrayFld) field;
            // A list fits only when it is no longer than the field's capacity and every non-null
            // element fits the element type; null elements are allowed.
            if (!(value instanceof List) || ((List<?>) value).size () > arrField.getCapacity ()) {
                return false;
            }
            for (Object o : (List<?>) value) {
                if (o != null && !fits (arrField.elementChecker, o)) {
                    return false;
                }
            }
            return true;
        }
        // Any Number fits a Double or UnitDouble field, so an Integer 3 is accepted for a real
        // parameter.
        return field.clazz.isInstance (value) || value instanceof Number
                && (Double.class.equals (field.clazz) || UnitDouble.class.equals (field.clazz));
    }
}
