/*
 * Exports saved viewpoints as a JSON array for 3D results. The constructor wires in a writer that
 * passes the model's view list to writeViewsFile. Each view becomes an object of type
 * "camera_view" with its name. It also holds the camera's location, reference point, up vector,
 * zoom, zoom location, near and far distances and field of view when the view has a camera state,
 * and the section box as a list of face planes when it has one.
 */
package eltabex.gui.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Optional;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import eltabex.Intl;
import eltabex.domain.GeomUtil;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.io.IOUtil;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;

public class ExportPyroViewsAction extends ExportMetaAction {
    private static final long serialVersionUID = 1L;

    public final static String EXT = "views";

    public ExportPyroViewsAction() {
        // The IOException is wrapped unchecked to fit BiConsumer, and the base action catches it
        // and shows it as a file error.
        super(Intl.intl("EltaBex Viewpoints..."), Intl.intl("Exports View Data for 3D Results"), Intl.intl("Results View Files"), EXT, (app, target) -> {
            try {
                writeViewsFile(target, app.getMediator().getViews());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    public static void writeViewsFile(File f, ViewList views) throws IOException {
        try (PrintWriter writer = IOUtil.newPrintWriterUTF8(f)) {
            writer.println(toJSONArray(views).toJSONString());
        }
    }

    private static JSONArray toJSONArray(ViewList views) {
        JSONArray json = new JSONArray();
        for (View view : views.flatten()) {
            Optional<JSONObject> viewJSON = toJSON(view);
            if (viewJSON.isPresent())
                json.add(viewJSON.get());
        }

        return json;
    }

    /**
     * A view with only a camera or only a section box is still exported. A view with neither
     * returns empty and is skipped by toJSONArray.
     */
    private static Optional<JSONObject> toJSON(View view) {
        JSONObject json = new JSONObject();
        json.put("type", "camera_view");
        json.put("name", view.getName());

        CameraState camState = view.get(View.PROP_CAMERA);
        if (camState != null)
            json.put("state", toJSON(camState.getCameraRecord()));

        SectionBox sb = view.get(View.PROP_SECTION_BOX);
        if (sb != null)
            json.put("sectionBox", toJSON(view.get(View.PROP_SECTION_BOX)));

        if (camState != null || sb != null)
            return Optional.of(json);
        else
            return Optional.empty();
    }

    /**
     * The section box's local geometry is split into its planar faces, and each face is written as
     * one plane. The double cast treats the exploded list as IPlanarFace elements.
     */
    private static JSONArray toJSON(SectionBox sb) {
        JSONArray json = new JSONArray();
        for (IPlanarFace face : (List<IPlanarFace>) (List) GeomUtil.explode(sb.getGeom().flatten().getLocalGeom(), IPlanarFace.class)) {
            json.add(toJSON(face));
        }
        return json;
    }

    /**
     * Each face becomes the four coefficients x, y, z and w of the plane that getPlane(true)
     * returns.
     */
    private static JSONObject toJSON(IPlanarFace face) {
        JSONObject json = new JSONObject();
        Plane3d p = face.getPlane(true);
        json.put("x", p.x);
        json.put("y", p.y);
        json.put("z", p.z);
        json.put("w", p.w);
        return json;
    }

    private static JSONObject toJSON(CameraRecord camState) {
        JSONObject json = new JSONObject();
        json.put("loc", toArray(camState.loc));
        json.put("ref", toArray(camState.ref));
        json.put("up", toArray(camState.up));
        json.put("zoom", camState.zoom);
        json.put("zoomloc", toArray(camState.zoomLoc));
        json.put("near", camState.near);
        json.put("far", camState.far);

        // Only a perspective frustum carries a field of view. Any other frustum is written as 45
        // degrees in radians, about 0.785.
        if (camState.frustum instanceof PerspectiveCamera.FrustumRecord)
            json.put("fov", ((PerspectiveCamera.FrustumRecord) camState.frustum).fov);
        else
            json.put("fov", Math.toRadians(45.0));
        return json;
    }
}
