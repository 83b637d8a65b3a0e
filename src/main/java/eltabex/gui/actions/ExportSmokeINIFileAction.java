/*
 * Writes a Smokeview INI file for the current model. The suggested location is next to the FDS
 * input that the selected run action would produce, where the presence of a GE1 file decides the
 * first GE1 flag; otherwise a generic suggestion is used. After the user picks a file, the model
 * is rendered to collect its objects. The mesh bounds come from the SMV file with the same base
 * name if it can be read, or else from the model's grids. The bounds, two preferences and the
 * objects are then passed to INIWriter.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import javax.swing.Action;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.gui.PyroGuiUtil;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.INIWriter;
import eltabex.io.fds.SMVReader;
import eltabex.io.fds.v6.renderers.FDS6Renderer;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.guiAction;
import thunderheadeng.io.FilenameManager;

public class ExportSmokeINIFileAction extends guiAction {
    private static final long serialVersionUID = -4705790355070523899L;

    public ExportSmokeINIFileAction() {
        super(Intl.intl("Smokeview INI..."));
        putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Writes the Smokeview INI file"));
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
        EltaBex app = EltaBex.getApp();
        PyroMod model = EltaBex.getApp().getMediator();

        File initialFile = null;
        boolean writeGE1 = false;

        // Only an IRunFDSAction together with a saved model yields the FDS file path. Otherwise
        // initialFile stays null, so the generic suggestion is used, and writeGE1 stays false.
        Action runFDSAction = app.getFDSRunDropdown().getSelectedAction();
        if (runFDSAction instanceof Actions.IRunFDSAction && app.getFilename() != null) {
            File fdsFile = ((Actions.IRunFDSAction)runFDSAction).getFDSFile(new File(app.getFilename()), model);

            FDSRenderer.Filenames fns = new FDSRenderer.Filenames(fdsFile);
            initialFile = new File(fns.dir, fns.ini);
            writeGE1 = new File(fns.dir, fns.ge1).exists();
        }
        if (initialFile == null)
            initialFile = app.suggestFile("ini");

        File saveFile = EltaBex.getFilenames().getSaveFile( //
                EltaBex.getApp().getMainFrame(), //
                Intl.intl("Choose a Location to Save the INI File"), //
                initialFile, //
                new String[] { "ini", Intl.intl("Smokeview INI Files") });

        if (saveFile == null)
            return;

        // mesh bounds are taken from the SMV file beside the chosen INI file, if it can be read
        File smvFile = new File(FilenameManager.changeExtension(saveFile.getAbsolutePath(), "smv"));

        // The finally block ends the wait cursor even when rendering or writing fails.
        app.beginWaitCursor();
        try {
            FDSRenderer renderer = new FDS6Renderer(model, app.getFDSRenderProps());
            Collection<IPyroObject> order = renderer.collectPyroObjects();

            AABox meshBounds = null;
            // Any failure while reading the SMV file, including a missing file, is printed and the
            // code falls back to grid bounds. An SMV file that lists no meshes also leads to the
            // fallback.
            try (InputStream is = new BufferedInputStream(new FileInputStream(smvFile))) {
                SMVReader.SMVInfo smv = new SMVReader().read(is);

                if (!smv.meshes.isEmpty()) {
                    meshBounds = new AABox();
                    for (SMVReader.MeshInfo mesh : smv.meshes)
                        meshBounds.add(mesh.bounds);
                    System.out.printf("Using mesh bounds in SMV file, %s%n%s%n", smvFile.getAbsolutePath(), meshBounds);
                }
            } catch (Throwable t) {
                t.printStackTrace();
                meshBounds = null;
            }

            // The fallback bounds are the union of every grid among the rendered objects, then
            // passed through ensureValidSize.
            if (meshBounds == null) {
                meshBounds = new AABox();
                for (Grid g : Hierarchy.<Grid> flatten(order, Grid.class)) {
                    meshBounds.add(g.getBounds());
                }
                meshBounds.ensureValidSize(5.0, 5.0);
            }

            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(saveFile))) {
                INIWriter writer = new INIWriter(meshBounds);
                // The GE1 flags come from the file check above and the display preference, while
                // the write-views preference is passed negated.
                writer.write(os, //
                        writeGE1, //
                        PyroPrefs.getBoolean(PyroPrefs.RESULTS_DISPLAYGE1), //
                        !PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEVIEWS), //
                        order);
            }

        } catch (Throwable t) {
            // A failure while rendering or writing shows a single generic error dialog, and
            // nothing else happens.
            PyroGuiUtil.showError(EltaBex.getApp(), Intl.intl("File Error"), Intl.intl("Could not write INI file"), t);
            return;
        } finally {
            app.endWaitCursor();
        }

    }

}
