/*
 * A file chooser that ties its folder to the application's working directory, checks a Save or
 * Open choice before accepting it, and collects added filters into one composite filter. Each
 * folder change and each approved dialog writes the folder back through Application.getApp(), and
 * the constructor starts in that stored folder. approveSelection first adds a default extension
 * and then runs the checks for the dialog type. Showing a dialog first selects the first filter
 * that accepts the current file.
 */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import thunderheadeng.io.CompositeFileFilter;
import thunderheadeng.io.ExampleFileFilter;

import thunderheadeng.gui.Application;

public class guiFileChooser extends JFileChooser
{
    private static final long serialVersionUID = 5774484316535891628L;

    /**
     * When true, Open refuses a file that does not exist; Save ignores this flag.
     */
    private boolean d_mustExist;
    private boolean d_promptOverwrite;
    /**
     * When true, Save creates a missing parent folder instead of refusing the choice.
     */
    private boolean d_allowPathCreate;
    /**
     * Gathers every added filter except the accept-all one; it appears in the list only after
     * setAllSupportedTypesFilterEnabled(true).
     */
    private final CompositeFileFilter d_allSupportedTypesFilter;

    public guiFileChooser()
    {
        d_allSupportedTypesFilter = new CompositeFileFilter(
            "All Supported Types");
        d_mustExist = true;
        d_promptOverwrite = true;
        d_allowPathCreate = true;
        String dir = Application.getApp().getWorkingDir();
        if (dir != null) {
            setCurrentDirectory(new File(dir));
        }
    }

    public guiFileChooser(FileFilter filter)
    {
        this();
        addChoosableFileFilter(filter);
    }

    public guiFileChooser(String extension, String description)
    {
        this();

        // Add specified file filters
        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension(extension);
        filter.setDescription(description);
        addChoosableFileFilter(filter);
    }

    public void setCurrentDirectory(File directory)
    {
        super.setCurrentDirectory(directory);
        // Every non-null folder change, made by the user or by code, is stored as the working
        // directory, so the next chooser opens there.
        if (directory != null) {
            Application.getApp().setWorkingDir(directory.getPath());
        }
    }


    public void setMustExist(boolean b)
    {
        d_mustExist = b;
    }

    public boolean getMustExist()
    {
        return d_mustExist;
    }

    public void setPromptOverwrite(boolean b)
    {
        d_promptOverwrite = b;
    }

    public boolean getPromptOverwrite()
    {
        return d_promptOverwrite;
    }

    public void setAllowPathCreate(boolean b)
    {
        d_allowPathCreate = b;
    }

    public boolean getAllowPathCreate()
    {
        return d_allowPathCreate;
    }

    /**
     * Produces canonical filename, if findable.
     */
    public String getFilename()
    {
        try {
            // Falls back to the absolute path when resolving the canonical one throws an
            // IOException.
            return getSelectedFile().getCanonicalPath();
        } catch (IOException e) {
            return getSelectedFile().getAbsolutePath();
        }
    }

    public int showDialog(Component parent, String approveButtonText)
    {
        int result = super.showDialog(parent, approveButtonText);
        if (result == JFileChooser.APPROVE_OPTION) {
            // Stores the approved file's folder, so the working directory follows the last
            // accepted choice.
            Application.getApp().setWorkingDir(
                getSelectedFile().getParent());
        }
        return result;
    }

    public void approveSelection()
    {
        // This method approves the Save or Open button click
        File file = getSelectedFile();
        if (getDialogType() == JFileChooser.SAVE_DIALOG) {
            // The extension is added before any check, so the checks look at the name that will
            // actually be used.
            file = addExtension(file);
            if (file.exists()) {
                // For Saving, check if we have write access
                if ( !file.canWrite()) {
                    JOptionPane.showMessageDialog(this,
                        "File is read-only. Please choose another file name.",
                        "Read-only", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                if (d_promptOverwrite) {
                    int option = JOptionPane.showOptionDialog(this,
                        "File already exists. Overwrite?",
                        "Overwrite existing file?",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null, null, null);
                    // Any answer other than Yes keeps the dialog open; YES_OPTION and
                    // APPROVE_OPTION are both zero, so this comparison tests for Yes.
                    if (option != JFileChooser.APPROVE_OPTION) return;
                }
            } else { // File does not exist
                // For Saving, verify that we can create
                // this file path.
                if ( !isFilenameLegal(file.getAbsolutePath())) {
                    JOptionPane.showMessageDialog(this,
                        "Cannot create the specified path because it contains any of the following illegal characters:\n"
                        + ": * ? \" < > |",
                        "Illegal characters", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }

                File parent = file.getParentFile();
                if ( !parent.exists()) {
                    if (getAllowPathCreate()) {
                        // mkdir creates only the last folder, so if the parent's own parent is
                        // also missing this fails and the user is asked for another path.
                        if ( !parent.mkdir()) {
                            JOptionPane.showMessageDialog(this,
                                "Could not create the specified path. Please enter a valid pathname where you have write access.",
                                "Could not create path",
                                JOptionPane.INFORMATION_MESSAGE);
                            return;
                        }
                    } else {
                        JOptionPane.showMessageDialog(this,
                            "The specified path does not exist. Please create the directory or save to an existing directory.",
                            "Directory does not exist",
                            JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                }
            }
        } else if (getDialogType() == JFileChooser.OPEN_DIALOG) {   // Open
            file = addExtension(file);
            if (d_mustExist) {
                if ( !file.exists()) {
                    JOptionPane.showMessageDialog(this,
                        "Can't find selected file. Please select an existing file.",
                        "Can't find file", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
            }
        }

        // Reached only when every check for Save or Open has passed; any other dialog type is
        // approved without checks.
        super.approveSelection();
    }

    /**
     * Assigns appropriate file extension to the given file, based on example
     * filefilters and path basename.
     */
    private File addExtension(File path)
    {
        File file = path;
        FileFilter filter = getFileFilter();
        // Only an ExampleFileFilter supplies extensions; with any other filter, the file is
        // returned as given.
        if (filter instanceof ExampleFileFilter) {
            final String[] extensions =
                ( (ExampleFileFilter)filter).getFilters();

            if (extensions != null && extensions.length > 0)
            {
                String basename;
                try {
                    basename = file.getCanonicalPath();
                } catch (IOException e) {
                    basename = file.getAbsolutePath();
                }
                // Any dot in the name counts as an extension, so 'data.v2' is kept. With 'txt' as
                // the first extension, 'report' becomes its canonical path plus '.txt' and is made
                // the selected file.
                if (file.getName().indexOf('.') < 0) // No extension
                {
                    file = new File(basename + "." + extensions[0]);
                    setSelectedFile(file);
                } // else it has one already.
            }
        }
        return file;
    }

    public void addChoosableFileFilter(FileFilter filter)
    {
        super.addChoosableFileFilter(filter);
        // The null test covers calls that arrive before the constructor assigns the final field;
        // the accept-all filter is kept out of the composite.
        if (d_allSupportedTypesFilter != null &&
            filter != getAcceptAllFileFilter()) {
            d_allSupportedTypesFilter.addFilter(filter);
        }
    }

    public boolean removeChoosableFileFilter(FileFilter filter)
    {
        boolean result = super.removeChoosableFileFilter(filter);
        if (d_allSupportedTypesFilter != null) {
            d_allSupportedTypesFilter.removeFilter(filter);
        }
        return result;
    }

    public CompositeFileFilter getAllSupportedTypesFilter()
    {
        return d_allSupportedTypesFilter;
    }

    public void setAllSupportedTypesFilterEnabled(boolean enable)
    {
        if (enable) {
            // Calls the superclass method, so the composite is not added into itself, then makes
            // it the active filter.
            super.addChoosableFileFilter(d_allSupportedTypesFilter);
            setFileFilter(d_allSupportedTypesFilter);
        } else {
            super.removeChoosableFileFilter(d_allSupportedTypesFilter);
        }
    }

    public void selectFirstAppropriateFilter(File defaultLocation)
    {
        if (defaultLocation != null) {
            FileFilter[] filters = getChoosableFileFilters();
            for (int i = 0; i < filters.length; i++) {
                // The first filter in getChoosableFileFilters order that accepts the location
                // becomes active; a null location or no match leaves the current filter.
                if (filters[i].accept(defaultLocation)) {
                    setFileFilter(filters[i]);
                    return;
                }
            }
        }
    }

    public int showOpenDialog(Component parent) throws HeadlessException
    {
        selectFirstAppropriateFilter(getSelectedFile());

        return super.showOpenDialog(parent);
    }

    public int showSaveDialog(Component parent) throws HeadlessException
    {
        selectFirstAppropriateFilter(getSelectedFile());

        int result = super.showSaveDialog(parent);
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = super.getSelectedFile();
            FileFilter filter = getFileFilter();
            if (filter instanceof ExampleFileFilter) {
                // After approval, the file returned by the filter's appendExtension becomes the
                // selected file.
                setSelectedFile( ( (ExampleFileFilter)filter).appendExtension(
                    file));
            }
        }
        return result;
    }

    /**
     * Passes a path whose last colon, if any, is at index 0 or 1 and that has none of * ? " < > |.
     * For example, C:\a.txt passes (colon at index 1), but C:\a:b fails (last colon at index 4).
     */
    public static boolean isFilenameLegal(String path)
    {
        // Filename can only have a single drive specification ':'.
        // All invalid path characters are listed below.
        if ( (path.lastIndexOf(':') < 2) &&
            (path.indexOf('*') < 0) &&
            (path.indexOf('?') < 0) &&
            (path.indexOf('\"') < 0) &&
            (path.indexOf('<') < 0) &&
            (path.indexOf('>') < 0) &&
            (path.indexOf('|') < 0)) {
            return true;
        }
        return false;
    }
}
