/*
 * Keeps an in-memory TextureDB in step with a "textures" subdirectory of a database directory.
 * Each image file in that subdirectory has a companion XML properties file holding its default
 * width, height and length unit. Construction, and setTextureDB with a different database, rebuild
 * the database by scanning that subdirectory. addToDB copies a new image into the subdirectory and
 * derives a default size from its aspect ratio. setDefaultInfo and store write the XML files. With
 * no database directory, getTexDir returns null and every disk step is skipped, so the database
 * lives only in memory.
 */
package eltabex.legacy_2012_1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.filechooser.FileFilter;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.io.IOUtil;
import eltabex.legacy_2012_1.domain.texture.Texture;
import eltabex.legacy_2012_1.domain.texture.TextureDB;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import eltabex.legacy_2012_1.thunderheadeng.image.Image;
import eltabex.legacy_2012_1.thunderheadeng.io.ExampleFileFilter;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

/**
 * A manager for texture databases synchronized with persistent storage.
 */
public class TextureDBMgr {

    /** The version of this class. */
    private static final long serialVersionUID = 1L;

    /** The name of the accompanying texture directory. */
    private static final String TEX_DIR_NAME = "textures";

    /** The extension of texture info files. */
    private static final String INFO_EXTN = ".xml";

    /** The directory to write to. */
    private File d_dbDir;

    /** Texture database. */
    private TextureDB d_db;

    /**
     * Creates a texture manager without a valid directory.
     */
    public TextureDBMgr() {
        // A null directory makes getTexDir return null, so nothing is read from or written to
        // disk.
        this(null);
    }

    /**
     * Creates a texture manager at the given location.
     * @param dbDir the database directory
     */
    public TextureDBMgr(File dbDir) {
        d_dbDir = dbDir;
        init();
    }

    /**
     * Replaces d_db with a new database loaded from disk; setTextureDB relies on this to compare
     * an incoming database against what is stored.
     */
    private void init() {
        d_db = new TextureDB();
        File texDir = getTexDir();
        if (texDir != null) {
            scanDir(texDir);
        }
    }

    public TextureDB getDatabase() {
        return d_db;
    }

    /**
     * A new array is built on each call; the first filter accepts the union of the formats the
     * others accept one at a time.
     */
    public FileFilter[] getFileFilters() {
        return new FileFilter[] {
            new ExampleFileFilter(
                new String[] { "bmp", "gif", "jpg", "jpeg", "png" },
                "All Supported Formats"
            ),
            new ExampleFileFilter(new String[] { "bmp" }, "Windows Bitmap"),
            new ExampleFileFilter(
                new String[] { "gif" },
                "Graphics Interchange Format"
            ),
            new ExampleFileFilter(
                new String[] { "jpg", "jpeg" },
                "JPEG File Interchange Format"
            ),
            new ExampleFileFilter(
                new String[] { "png" },
                "Portable Network Graphics"
            )
        };
    }

    /**
     * Merges the caller's database with disk and then adopts it, mutating the argument: disk
     * entries fill gaps in it, new images are saved to disk, and some entries fall back to the
     * disk copy.
     */
    public void setTextureDB(TextureDB db) {
        if (db == d_db) {
            return;
        }

        init();

        // Snapshots the incoming names before the next loop adds disk-only names to db, so the
        // second loop visits only textures the caller supplied.
        ArrayList<String>
            loaded = new ArrayList<String>(db.names());
        // For every texture found on disk, any texture or info the incoming database lacks is
        // taken from the disk copy.
        for (String name : d_db.names()) {
            Texture texture = db.getTexture(name);
            TextureInfo info = db.getDefaultInfo(name);
            boolean unloaded = texture == null;
            if (unloaded) {
                texture = d_db.getTexture(name);
                db.setTexture(name, texture);
            }
            if (info == null) {
                info = d_db.getDefaultInfo(name);
                db.setDefaultInfo(name, info);
            }
        }

        // origTexture is null exactly when the name was not found on disk by init.
        for (String name : loaded) {
            Texture origTexture = d_db.getTexture(name);

            Texture texture = db.getTexture(name);
            assert texture != null;
            TextureInfo info = db.getDefaultInfo(name);
            // An incoming texture with no info gets a default TextureInfo holding only its name.
            if (info == null) {
                info = new TextureInfo(name);
                db.setDefaultInfo(name, info);
            }

            File texDir = getTexDir();
            // A texture not yet on disk is saved into the texture directory; if saving fails, the
            // in-memory texture stays and no XML file is written.
            if (texDir != null && origTexture == null) {
                File textureFile = new File(texDir, name);
                if (texture.getImage().save(textureFile.getAbsolutePath())) {
                    // force a "lazy" load.
                    Image image =
                        Image.loadUncached(textureFile.getAbsolutePath());
                    db.setTexture(name, new Texture(name, image));
                    store(texDir, name, info);
                }
            }
            else if (origTexture != null &&
                     (!origTexture.getImage().isCached() &&
                      texture.getImage().isCached() &&
                      sudoCompare(origTexture.getImage(),
                                  texture.getImage()) ||
                      !texture.isValid())) {
                // Reached when the name is on disk and either the incoming image is in memory
                // while the disk one is file-backed and the two have equal byte sizes, or the
                // incoming texture is not valid; the disk-backed texture then replaces the
                // incoming one.
                db.setTexture(name, origTexture);
            }
        }

        // From here on the caller's database object, now mutated, is the managed one.
        d_db = db;
    }

    /**
     * Tests whether two images should be treated equivalently, by size.
     * @param lhs an image
     * @param rhs an image
     * @return <code>true</code> if equal;
     *         <code>false</code> otherwise
     */
    private static boolean sudoCompare(Image lhs, Image rhs) {
        // Compares byte counts from size, so two different images of equal size count as the same.
        return size(lhs) == size(rhs);
    }

    /**
     * A cached image is measured by its buffer capacity and a file-backed one by its file length
     * in bytes; any failure opening or measuring the file yields 0, so two unreadable file-backed
     * images compare equal.
     */
    private static long size(Image image) {
        long size;
        if (image.isCached()) {
            size = image.getBuffer().capacity();
        }
        else {
            File imageFile = new File(image.getFilename());
            try {
                FileInputStream fis = new FileInputStream(imageFile);
                try {
                    size = fis.getChannel().size();
                }
                finally {
                    fis.close();
                }
            }
            catch (Exception e) { size = 0; }
        }
        return size;
    }

    /**
     * Gets (or creates) the texture directory if not already created.
     * @return the texture directory; or, <code>null</code> if none.
     */
    public File getTexDir() {
        // Called on most operations, so a missing subdirectory is recreated on demand; a regular
        // file named "textures" is deleted so the directory can be made in its place.
        File texDir = null;
        if (d_dbDir != null) {
            texDir = new File(d_dbDir, TEX_DIR_NAME);
            if (!texDir.isDirectory()) {
                if (texDir.exists()) {
                    texDir.delete();
                }
                texDir.mkdir();
            }
        }
        return texDir;
    }

    public void setDefaultInfo(String name, TextureInfo info) {
        // Updates memory first because store(texDir, name) reads the info back out of d_db.
        d_db.setDefaultInfo(name, info);
        File texDir = getTexDir();
        if (texDir != null) {
            store(texDir, name);
        }
    }

    public boolean contains(File file) {
        // Matches on the file name only, so same-named files in different folders count as
        // present.
        String name = file.getName();
        return d_db.names().contains(name);
    }

    public TextureInfo addToDB(File file) throws IOException {
        String name = file.getName();
        TextureInfo info;
        // An existing name returns its stored info without reloading the image.
        if (d_db.names().contains(name)) {
            info = d_db.getDefaultInfo(name);
        }
        else {
            Image image;
            if (getTexDir() != null) {
                File cacheFile = new File(getTexDir(), name);
                // Tries to copy the image into the texture directory; if loading or saving fails,
                // the texture falls back to reading the original file.
                Image temp = Image.load(file.getAbsolutePath());
                if (temp == null ||
                    !temp.save(cacheFile.getAbsolutePath())) {
                    image = Image.loadUncached(file.getAbsolutePath());
                }
                else {
                    image = Image.loadUncached(cacheFile.getAbsolutePath());
                }
            }
            else {
                image = Image.loadUncached(file.getAbsolutePath());
            }

            int width = image.getWidth();
            int height = image.getHeight();
            UnitDouble wid, ht;
            // The longer side becomes 1 m and the other keeps the aspect ratio: an 800x400 image
            // gives width 1.0 m and height 0.5 m, and a 300x600 image gives width 0.5 m and height
            // 1.0 m.
            if (width > height) {
                wid = new UnitDouble(1.0, SI.METER);
                // The cast avoids integer division, which would make every non-square ratio 0.
                ht = new UnitDouble(height / (double) width, SI.METER);
            }
            else if (height > width) {
                ht = new UnitDouble(1.0, SI.METER);
                wid = new UnitDouble(width / (double) height, SI.METER);
            }
            else {
                wid = new UnitDouble(1.0, SI.METER);
                ht = new UnitDouble(1.0, SI.METER);
            }

            info = new TextureInfo(name, wid, ht);
            Texture texture = new Texture(name, image);
            d_db.setTexture(name, texture);
            // Also writes the XML file when a texture directory exists.
            setDefaultInfo(name, info);
        }
        return info;
    }

    private File getTexFile(String name) {
        File texDir = getTexDir();
        return texDir == null ? null : new File(texDir, name);
    }

    private File getPropsFile(String name) {
        File texDir = getTexDir();
        return texDir == null ? null : getPropsFile(texDir, name);
    }

    /**
     * Gets the properties file for a texture directory.
     * @param texDir the texture directory.
     * @param name the name of the texture
     * @return the properties file
     */
    private static File getPropsFile(File texDir, String name) {
        // The XML file sits beside the image with the extension appended: "brick.png" becomes
        // "brick.png.xml".
        String logicalName = name + INFO_EXTN;
        File propsFile = new File(texDir, logicalName);
        return propsFile;
    }

    /**
     * Stores the physical properties for the named texture.
     * @param texDir the texture directory
     * @param name the name of the texture
     */
    private void store(File texDir, String name) {
        TextureInfo info = d_db.getDefaultInfo(name);
        store(texDir, name, info);
    }

    /**
     * Stores the physical properties for the named texture.
     * @param texDir the texture directory
     * @param name the name of the texture
     * @param info the information to store
     */
    private static void store(File texDir, String name, TextureInfo info) {
        System.out.print("storing defaults for \"" + name + "\"...");

        TexturePrefs props = new TexturePrefs();

        // Both values are written in the width's unit, so the height is converted into it before
        // storing.
        UnitDouble wid = info.getWidth();
        UnitDouble ht = info.getHeight();
        Unit lenUnit = wid.getUnit();
        // A unit other than meter or foot throws IllegalArgumentException here; only IOException
        // is caught below, so it reaches the caller.
        props.setLenUnit(wid.getUnit());
        props.setProperty("width", Double.toString(wid.getValue(lenUnit)));
        props.setProperty("height", Double.toString(ht.getValue(lenUnit)));

        try {
            File propsFile = getPropsFile(texDir, name);
            FileOutputStream fos = new FileOutputStream(propsFile);
            // The texture name is written as the XML comment.
            props.storeToXML(fos, name);
            fos.close();
            System.out.println("done");
        }
        catch (IOException e) {
            System.out.println("failed");
            e.printStackTrace();
        }
    }

    /**
     * Properties that are specific to textures.
     */
    private static class TexturePrefs extends Properties {
        /** The version of this class. */
        private static final long serialVersionUID = 3381148438110254373L;

        /** An integer indicating units of meters. */
        public static final int UNIT_METERS = 0;
        /** An integer indicating units of feet. */
        public static final int UNIT_FEET = 1;

        /** The key for the width property. */
        private static final String KEY_WID = "width";
        /** The key for the height property. */
        private static final String KEY_HT = "height";
        /** The key for the units property. */
        private static final String KEY_UNITS = "length_unit";

        /**
         * A missing key yields defVal; a present but malformed value throws NumberFormatException
         * from parseDouble.
         */
        public double getDouble(String key, double defVal) {
            double val;
            if (getProperty(key) != null) {
                val = Double.parseDouble(getProperty(key));
            }
            else {
                val = defVal;
            }
            return val;
        }

        /**
         * Stores the unit as the string "0" for meters or "1" for feet.
         */
        public void setLenUnit(Unit lenUnit) {
            Unit meters = SI.METER;
            Unit feet = NonSI.FOOT;
            int unitID;
            if (meters.equals(lenUnit)) {
                unitID = UNIT_METERS;
            }
            else if (feet.equals(lenUnit)) {
                unitID = UNIT_FEET;
            }
            else {
                throw new IllegalArgumentException(lenUnit.toString());
            }
            setProperty(KEY_UNITS, Integer.toString(unitID));
        }

        /**
         * An absent or unrecognised unit code returns null, which scanDir passes straight into
         * UnitDouble.
         */
        public Unit getLenUnit() {
            final Unit lenUnit;
            String prop = getProperty(KEY_UNITS);
            if (prop != null && prop.equals(Integer.toString(UNIT_METERS))) {
                lenUnit = SI.METER;
            }
            else if (prop != null && prop.equals(Integer.toString(UNIT_FEET))) {
                lenUnit = NonSI.FOOT;
            }
            else {
                lenUnit = null;
            }
            return lenUnit;
        }
    }

    /**
     * The returned filter accepts a name when any filter from getFileFilters accepts the file.
     */
    public FilenameFilter getFilenameFilter() {
        final FileFilter[] filters = getFileFilters();
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);
                for (FileFilter filter : filters) {
                    if (filter.accept(file)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    private void scanDir(File dir) {
        List<File> texFiles = IOUtil.listFiles(dir, getFilenameFilter());
        String[] texNames = new String[texFiles.size()];

        for (int i = 0; i < texFiles.size(); i++) {
            String texPath = texFiles.get(i).getAbsolutePath();
            texNames[i] = texFiles.get(i).getName();

            TextureInfo info;
            String name = texFiles.get(i).getName();
            // Every texture found is loaded uncached from its file in the texture directory.
            Texture texture =
                new Texture(name, Image.loadUncached(texPath));

            File propsFile = new File(dir, texNames[i] + INFO_EXTN);
            // When the companion XML file reads cleanly, its width and height are used, each
            // defaulting to 1.0 if its key is absent.
            if (propsFile.exists()) {
                TexturePrefs props = new TexturePrefs();
                try {
                    FileInputStream fis =
                        new FileInputStream(propsFile);
                    props.loadFromXML(fis);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // A read failure drops the properties, so the texture is handled by the
                    // default branch below.
                    props = null;
                }
                if (props != null) {
                    Unit lenUnit = props.getLenUnit();
                    info = new TextureInfo(name);
                    double wid = props.getDouble("width", 1.0);
                    double ht = props.getDouble("height", 1.0);
                    info.setWidth(new UnitDouble(wid, lenUnit));
                    info.setHeight(new UnitDouble(ht, lenUnit));

                    d_db.setTexture(name, texture);
                    d_db.setDefaultInfo(name, info);
                }
            }
            // Textures without a usable XML file get a TextureInfo holding only their name, and
            // setDefaultInfo writes a new XML file for them.
            if (!d_db.names().contains(name)) {
                info = new TextureInfo(name);
                d_db.setTexture(name, texture);
                setDefaultInfo(name, info);
            }
        }
    }
}
