/*
 * Batch harness that walks a folder tree of PSM model files, copies each one into a mirrored
 * output tree, opens it, and renders an FDS file beside the copy, logging progress and errors.
 * main clears the output folder and creates the shared Logger in d_out before calling proc, so
 * every log call depends on main having run first. proc recurses through subfolders and hands each
 * PSM file to procFile. Errors raised while opening reach the static d_lastError through the
 * callback stub, and getError reports and then clears them.
 */
package eltabex.test;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import eltabex.OpenModel;
import eltabex.PyroMod;
import eltabex.io.IOUtil;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderer;
import eltabex.mv.ModelView;

import thunderheadeng.io.CopyFile;

public class LoaderWriterInputGen
{
    private static Logger d_out;
    /**
     * Set by OpenModelCbStub.setError and consumed once by getError.
     */
    private static Throwable d_lastError;
    
    private static void log(String msg)
    { d_out.log(msg); }

    /**
     * Subfolders are emptied before they are deleted, because File.delete fails on a non-empty
     * directory; with delRoot false, dir itself is kept.
     */
    private static void deltree(File dir, boolean delRoot)
    {
        if (!dir.exists())
        {
            return;
        }
        for (File f : IOUtil.listFiles(dir))
        {
            if (f.isDirectory())
                deltree(f, false);
            f.delete();
        }
        if (delRoot)
            dir.delete();
    }

    public static void main(String[] args) throws Exception
    {
        File dirLegacyPsmFiles      = new File("\\\\fileserver.example\\share\\Projects\\EltaBex\\Legacy PSM Files - EltaBex 2012 compatible");        
        File dirPsmFilesFromVersion = new File(dirLegacyPsmFiles, "test-output");
        if (!dirPsmFilesFromVersion.exists()) dirPsmFilesFromVersion.mkdirs();
        
        // The output folder sits inside the input tree; only its contents are removed, so no old
        // results mix with the new run.
        deltree(dirPsmFilesFromVersion, false);
        d_out = new Logger(new File(dirPsmFilesFromVersion, "load.txt"));
        
        proc(dirPsmFilesFromVersion, dirLegacyPsmFiles);

        d_out.close();
    }

    /**
     * dirPsmFilesFromVersion is the output folder that mirrors dirPsmFile; each input subfolder
     * maps to a same-named output subfolder.
     */
    public static void proc(File dirPsmFilesFromVersion, File dirPsmFile) throws IOException
    {
        log("Processing folder: " + dirPsmFile.getName());
        final long tsBegin = System.currentTimeMillis();
        for (final File childFile : IOUtil.listFiles(dirPsmFile))
        {
            // Without this skip the root pass would descend into its own output and process the
            // copies again.
            if (childFile.equals(dirPsmFilesFromVersion))
            {
                // skip the output directory
                continue;
            }
            else if (childFile.isDirectory())
            {
                // The output subfolder is not created here; procFile creates it on demand, so
                // folders with no PSM files get none.
                proc(new File(dirPsmFilesFromVersion, childFile.getName()), childFile);
            }
            else if (childFile.getPath().toUpperCase().endsWith("PSM"))
            {
                // The match is a case-insensitive path suffix with no dot required, so both
                // "a.psm" and "B.PSM" qualify.
                procFile(dirPsmFilesFromVersion, childFile);
            }
        }
        // Elapsed milliseconds become seconds with one decimal, e.g. 1234 ms gives "1.2".
        final String dt = String.format("%1.1f", (double)(System.currentTimeMillis() - tsBegin)/1000);
        log(dirPsmFile.getName() + " processed in " + dt + " seconds");
    }

    /**
     * Code 0 gives an empty string and unlisted codes give "Unknown Error: n"; a recorded callback
     * error is appended, printed, then cleared so it is not reported against a later file.
     */
    private static String getError(int errCode)
    {
        String s = "Unknown Error: " + errCode;
        if (errCode == 0)
            s = "";
        if (errCode == 2)
            s = "Error 2: TOO OLD";
        if (errCode == 3)
            s = "Error 3: TOO NEW";
        if (errCode == 4)
            s = "Error 4: FAILED";
        if (errCode != 0 && d_lastError != null)
        {
            s += String.format(" - %s (%s)", d_lastError.getClass().getName(), d_lastError.getMessage());
            d_lastError.printStackTrace();
            d_lastError = null;
        }
        return s;
    }
    public static void procFile(File dirPsmFilesFromVersion, File fileIn) throws IOException
    {
        if (!dirPsmFilesFromVersion.exists())
        {
            log("creating folder: " + dirPsmFilesFromVersion.getName());
            dirPsmFilesFromVersion.mkdirs();
        }
        final File fileOut = new File(dirPsmFilesFromVersion, fileIn.getName());
        
        log(String.format(" -> \"%s\"",fileOut.getName()));
        // The copy is made before opening, so it remains even when the open fails.
        CopyFile.copy(fileIn, fileOut);

        final PyroMod model = new PyroMod();
        int err = OpenModel.openModel(model, fileIn, false, new OpenModelCbStub());
        
        // A nonzero code skips rendering for this file only, and the batch continues.
        if (err != 0)
        {
            log("!!!!!!!!!!!!!!!!!");
            log("!!! " + getError(err));
            log("!!!!!!!!!!!!!!!!!");
            return;
        }
        log("    model opened!");
        assert err == 0;

        // The output name keeps the full input name, e.g. "a.psm" becomes "a.psm.fds6".
        final File fileFds = new File(dirPsmFilesFromVersion, fileIn.getName() + ".fds6");

        FDSRenderer renderer = FDS.newRenderer(model, new FDSRenderProps());
        try
        {
            renderer.renderFile(fileFds);
        }
        catch (Throwable t)
        {
            // Any Throwable is caught, so one file that fails to render does not stop the batch.
            String errMsg = String.format("Error writing FDS file - %s (%s)", t.getClass().getName(), t.getMessage());
            log("!!!!!!!!!!!!!!!!!");
            log("!!! " + errMsg);
            log("!!!!!!!!!!!!!!!!!");            
            return;
        }
        log("    render complete!");
    }

    /**
     * Answers yes to the backup and unsupported-feature prompts and ignores view settings, so the
     * run needs no user.
     */
    private static class OpenModelCbStub implements OpenModel.Callbacks
    {
        @Override public void setSnapToSpacing(double spacing)    {   /*NOOP*/   }
        @Override public void setShowBgImagesSelected(boolean enabled) {   /*NOOP*/ }
        @Override public void setActiveSnapper(int activeType)    {   /*NOOP*/   }
        @Override public void setError(Throwable e)               {   d_lastError = e;   }
        @Override public boolean doBackup()                       {   return true;       }
        @Override public void setModelViewFilters(ModelView.ModelViewFilterProps filterProps) {   /* NOOP */ }
        
        @Override
        public boolean confirmOpenUnsupported(int unsupportedFeatures)
        {
            return true;
        }

    }
    
    /**
     * Writes a header stamped with the full date, then one line per message prefixed with the time
     * of day.
     */
    private static class Logger
    {
        private PrintStream d_out;
        private SimpleDateFormat d_fmtDateTime;
        private SimpleDateFormat d_fmtTime;
        
        public Logger(File logFile) throws Exception
        {
            d_out = new PrintStream(logFile);
            d_fmtDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            d_fmtTime = new SimpleDateFormat("HH:mm:ss");
            d_out.printf("Hi! I'm a log. We will have fun together. - Logger at %s%n", d_fmtDateTime.format(new Date()));
        }
        
        public void log(String msg)
        {
            d_out.printf("[%s] %s%n", d_fmtTime.format(new Date()), msg);
        }
        
        public void close()
        { d_out.close(); }
    }
}
