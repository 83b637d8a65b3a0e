/*
 * Exports the model's floors as one line of JSON for 3D results viewing. The constructor wires in
 * a writer that fetches the floor manager and calls writeFloorsFile. That method writes an object
 * holding a version number and an array with one entry per floor. Each entry has the floor's name,
 * its elevation, slab thickness and wall height in meters, and its clip color, plus the background
 * image's transform, file name and opacity when the floor has an image.
 */
package eltabex.gui.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Optional;

import org.jscience.physics.units.BaseUnit;
import org.jscience.physics.units.SI;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import eltabex.Intl;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.ModelImage;
import eltabex.io.IOUtil;

public class ExportPyroFloorsAction extends ExportMetaAction {
    private static final long serialVersionUID = 1L;

    public final static String EXT = "pyrofloors";

    public ExportPyroFloorsAction() {
        // BiConsumer cannot throw checked exceptions, so the IOException is rethrown unchecked and
        // ExportMetaAction.writeFile reports it as a file error.
        super(Intl.intl("EltaBex Floors..."), Intl.intl("Exports Floor Data for 3D Results"), Intl.intl("Results Floor Files"), EXT, (app, target) -> {
            try {
                writeFloorsFile(target, app.getMediator().getFloorManager());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * The version written is the ordinal of the last constant: with only V00 it is 0, and a
     * constant added at the end raises it by one.
     */
    public enum Version {
        V00;

        public static Version curr() {
            return Version.values()[Version.values().length - 1];
        }
    }

    public static void writeFloorsFile(File f, FloorManager fls) throws IOException {
        try (PrintWriter writer = IOUtil.newPrintWriterUTF8(f)) {
            JSONObject json = new JSONObject();
            json.put("version", Version.curr().ordinal());
            json.put("floors", toJSONArray(fls));
            writer.println(json.toJSONString());
        }
    }

    private static JSONArray toJSONArray(FloorManager fm) {
        JSONArray floorsJSON = new JSONArray();
        for (Floor fl : fm.flatten()) {
            Optional<JSONObject> flJSON = toJSON(fl);
            // toJSON below always returns a present Optional, so every floor produces an entry.
            if (flJSON.isPresent())
                floorsJSON.add(flJSON.get());
        }

        return floorsJSON;
    }

    private static Optional<JSONObject> toJSON(Floor fl) {
        BaseUnit m = SI.METER;

        JSONObject json = new JSONObject();
        json.put("name", fl.getName());
        // Lengths are converted to meters, so the numbers in the file do not depend on the model's
        // display units.
        json.put("elevation", fl.getElevation().get(m));
        json.put("slabThickness", fl.getSlabThickness().get(m));
        json.put("wallHeight", fl.getWallHeight().get(m));
        json.put("color", toArray(fl.getClipColor()));

        ModelImage img = fl.getBgImage();
        if (img != null)
            json.put("image", toJSON(img));

        return Optional.of(json);
    }

    private static JSONObject toJSON(ModelImage img) {
        JSONObject json = new JSONObject();
        // The image transform is written as 16 row-major values through ExportMetaAction.toArray.
        json.put("xform", toArray(img.getLWTransform().toMatrix(false)));
        json.put("fn", img.getImage().getFilename());
        json.put("opacity", img.getOpacity());
        return json;
    }
}
