/*
 * Base menu action that exports model metadata to a file. When triggered, it suggests a file name,
 * lets the user pick a save location through the application's filename manager, and passes the
 * app and the chosen file to the writer given at construction. Any failure is shown in an error
 * dialog. Subclasses supply their own extension, type label and writer, and use the static toArray
 * helpers to turn vectors, colors and matrices into JSON arrays.
 */
package eltabex.gui.actions;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.function.BiConsumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;

import org.json.simple.JSONArray;

import eltabex.Intl;
import eltabex.EltaBex;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiUtil;

public class ExportMetaAction extends guiAction {
    private static final long serialVersionUID = 1L;

    /**
     * EXT is the extension without a dot and is used both in the suggested name and in the save
     * filter; d_type is the description paired with it in that filter.
     */
    private final String EXT, d_type;
    private final BiConsumer<EltaBex, File> d_writeFile;

    public ExportMetaAction(String lbl, String desc, String type, String fileExt, BiConsumer<EltaBex, File> writeFile) {
        super(lbl);

        putValue(guiAction.SHORT_DESCRIPTION, desc);

        EXT = fileExt;
        d_type = type;
        d_writeFile = writeFile;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        EltaBex app = EltaBex.getApp();

        File target = getSuggestFile(app.getFilename());
        target = app.getFilenameManager().getSaveFile( //
                app.getMainFrame(), //
                Intl.intl("Choose a location to save the file"), //
                target, //
                new String[] { EXT, d_type });

        // A cancelled save dialog gives null, and then nothing is written.
        if (target == null)
            return;

        writeFile(app, target);
    }

    /**
     * With no model file name, the suggestion is "untitled.<ext>" passed through Intl. Otherwise
     * the name is the model's results ID plus the extension, placed in a folder named after that
     * ID beside the model if the folder exists, or else directly beside the model. For example,
     * with EXT "views" and results ID R this gives R/R.views or R.views.
     */
    private File getSuggestFile(String modelFn) {
        if (modelFn == null) {
            return new File(Intl.intl("untitled." + EXT));
        } else {
            File modelFile = new File(modelFn);
            String resultsID = Actions.getResultsID(modelFile);
            File resultsDir = new File(modelFile.getParentFile(), resultsID);
            String targetFileName = String.format("%s.%s", resultsID, EXT);

            if (resultsDir.exists())
                return new File(resultsDir, targetFileName);
            else
                return new File(modelFile.getParentFile(), targetFileName);
        }
    }

    /**
     * Catching Throwable means the RuntimeExceptions that the subclasses' writers wrap around
     * IOExceptions end up in the error dialog. The method returns true only when the writer
     * returns normally.
     */
    private boolean writeFile(EltaBex app, File target) {
        try {
            d_writeFile.accept(app, target);
            return true;
        } catch (Throwable e) {
            guiUtil.showError(app, //
                    Intl.intl("File Error"), //
                    String.format(Intl.intl("Could not write file: %s"), target.getAbsolutePath()), //
                    e);
            return false;
        }
    }

    protected static JSONArray toArray(Tuple3d v) {
        JSONArray json = new JSONArray();
        json.add(v.x);
        json.add(v.y);
        json.add(v.z);
        return json;
    }

    protected static JSONArray toArray(Tuple2d v) {
        JSONArray json = new JSONArray();
        json.add(v.x);
        json.add(v.y);
        return json;
    }

    /**
     * Writes the color's four float components, alpha last, from getComponents in the color's own
     * color space; opaque red in sRGB becomes [1.0, 0.0, 0.0, 1.0].
     */
    protected static JSONArray toArray(Color v) {
        JSONArray json = new JSONArray();
        float[] rgba = new float[4];
        v.getComponents(rgba);

        json.add(rgba[0]);
        json.add(rgba[1]);
        json.add(rgba[2]);
        json.add(rgba[3]);
        return json;
    }

    /**
     * Flattens the matrix row by row into 16 values, so element (r, c) lands at index 4*r+c. The
     * single row buffer can be reused because each value is added to the array as a boxed copy.
     */
    protected static JSONArray toArray(Matrix4d m) {
        JSONArray json = new JSONArray();
        double[] row = new double[4];
        for (int i = 0; i < 4; i++) {
            m.getRow(i, row);
            json.add(row[0]);
            json.add(row[1]);
            json.add(row[2]);
            json.add(row[3]);
        }
        return json;
    }
}
